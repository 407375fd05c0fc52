package com.calretro.epvlib.erbase;

/**
 * The user-visible texts of the view library, looked up by id.
 */
public class ERLocalized
{
	public static final int open_series = 0;
	public static final int open_image = 1;
	public static final int toggle_report_panel = 2;
	public static final int create_annotations = 3;
	public static final int toggle_series_linking = 4;
	public static final int toggle_annotations = 5;

	private static final String[] TEXTS = {
		"Open series in a new window",
		"Open image in a new window",
		"Show or hide the report",
		"Create annotations",
		"Link or unlink series",
		"Show or hide annotations"
	};

	/**
	 * The text of the id, or "" for an unknown id.
	 */
	public static String getResource(int id)
	{
		return id >= 0 && id < TEXTS.length ? TEXTS[id] : "";
	}
}
