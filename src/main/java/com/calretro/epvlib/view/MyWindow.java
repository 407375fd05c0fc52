package com.calretro.epvlib.view;

/**
 * A monitor slot: its size (sx, sy) and origin (px, py) in screen pixels, the number of the child
 * window shown on it (index, -1 when empty), whether it can take a new child (free) and whether
 * the user ruled it out (forbidden).
 */
public class MyWindow
{
	public int px, py, sx, sy;
	public int index = -1;
	public boolean free = true;
	public boolean forbidden = false;

	public MyWindow()
	{
	}

	public MyWindow(int sx, int sy, int px, int py)
	{
		this.sx = sx;
		this.sy = sy;
		this.px = px;
		this.py = py;
	}
}
