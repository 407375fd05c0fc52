package com.calretro.epvlib.math;

/**
 * Float versions of the java.lang.Math operations the library calls, and a line intersection.
 */
public class JMathUtils
{
	public static final float PI = (float)Math.PI;

	public static float JSqrt(float f) { return (float)Math.sqrt(f); }
	public static float JPow(float f, float e) { return (float)Math.pow(f, e); }
	public static float JSin(float f) { return (float)Math.sin(f); }
	public static float JCos(float f) { return (float)Math.cos(f); }
	public static float JMax(float a, float b) { return Math.max(a, b); }

	/**
	 * Intersects the line through (x1,y1),(x2,y2) with the line through (x3,y3),(x4,y4), writing
	 * the point to out (z = 0). False, with out unchanged, when the lines are parallel.
	 */
	public static boolean lineIntersect(Vector3f out, float x1, float y1, float x2, float y2,
			float x3, float y3, float x4, float y4)
	{
		float d = (x1 - x2) * (y3 - y4) - (y1 - y2) * (x3 - x4);
		if (d == 0)
			return false;
		float a = x1 * y2 - y1 * x2;
		float b = x3 * y4 - y3 * x4;
		out.x = (a * (x3 - x4) - (x1 - x2) * b) / d;
		out.y = (a * (y3 - y4) - (y1 - y2) * b) / d;
		out.z = 0;
		return true;
	}
}
