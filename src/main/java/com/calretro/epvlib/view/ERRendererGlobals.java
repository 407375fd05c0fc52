package com.calretro.epvlib.view;

/**
 * Shapes the view draws with ERRenderer, in projected units.
 */
public class ERRendererGlobals
{
	/** The viewport's outline, a closed line strip just inside [-1,1]. */
	public static final float[] borderCoords = { -0.995f, -0.995f, 0.995f, -0.995f, 0.995f, 0.995f, -0.995f, 0.995f, -0.995f, -0.995f };
}
