package com.calretro.epvlib.view;

/**
 * The touch points of one touch event, in canvas pixels.
 */
public class ERTouchEvent
{
	public float[] x, y;

	public ERTouchEvent(float[] x, float[] y)
	{
		this.x = x;
		this.y = y;
	}
}
