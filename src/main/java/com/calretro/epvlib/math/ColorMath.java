package com.calretro.epvlib.math;

/**
 * Colours are Vector3f with red, green and blue between 0 and 1.
 */
public class ColorMath
{
	private static String hex2(float c)
	{
		int v = Math.round(Math.max(0.0f, Math.min(1.0f, c)) * 255.0f);
		String s = Integer.toHexString(v);
		return v < 16 ? "0" + s : s;
	}

	/**
	 * "#rrggbb" for the colour, e.g. (1, 0.5, 0) gives "#ff8000".
	 */
	public static String HEX_COLOR(Vector3f color)
	{
		return "#" + hex2(color.x) + hex2(color.y) + hex2(color.z);
	}

	/**
	 * The colour of a "#rrggbb" string; anything else gives null.
	 */
	public static Vector3f COLOR_HEX(String hex)
	{
		if (hex == null || hex.length() != 7 || hex.charAt(0) != '#')
			return null;
		try {
			int v = Integer.parseInt(hex.substring(1), 16);
			return new Vector3f(((v >> 16) & 255) / 255.0f, ((v >> 8) & 255) / 255.0f, (v & 255) / 255.0f);
		} catch (NumberFormatException e) {
			return null;
		}
	}
}
