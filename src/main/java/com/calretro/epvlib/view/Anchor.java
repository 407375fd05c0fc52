package com.calretro.epvlib.view;

/**
 * Which point of a text's box sits at the position given to ERRenderer.RenderText: top, middle or
 * bottom row, then left, centre or right.
 */
public class Anchor
{
	public static final int TL = 0, TC = 1, TR = 2, ML = 3, MC = 4, MR = 5, BL = 6, BC = 7, BR = 8;
}
