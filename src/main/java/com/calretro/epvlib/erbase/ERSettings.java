package com.calretro.epvlib.erbase;

import com.calretro.epvlib.math.Vector3f;

/**
 * The viewer's settings, read everywhere as static fields. The initial values are the factory
 * values that EPVUserSettingsServiceImpl writes; the settings service replaces them at start.
 */
public class ERSettings
{
	public static float DOUBLE_CLICK_SPEED = 500.0f;
	public static float LONG_CLICK_SPEED = 500.0f;
	public static int POPUP_ANIMATION_SPEED = 300;
	public static int REPORT_AREA_WIDTH = 30;
	public static boolean SHOW_ANNOTATIONS = false;
	public static int HELP_STATE = 0;
	public static boolean SHOW_SCANNED_DOCUMENTS = true;
	public static boolean DEFAULT_LINKING = true;
	public static boolean ENABLE_WINDOW_OPEN = false;

	public static Vector3f BACKGROUND_COLOR = new Vector3f(0.0f, 0.0f, 0.0f);
	public static Vector3f MENU_COLOR = new Vector3f(0x4c / 255.0f, 0x4c / 255.0f, 0x4c / 255.0f);
	public static Vector3f TEXT_COLOR = new Vector3f(1.0f, 1.0f, 1.0f);
	public static Vector3f ANNOTATION_DEFAULT_COLOR = new Vector3f(0.0f, 1.0f, 0xd8 / 255.0f);
	public static Vector3f ANNOTATION_DEFAULT_SELECTED_COLOR = new Vector3f(1.0f, 1.0f, 1.0f);
	public static Vector3f IMAGE_OVERLAYS_COLOR = new Vector3f(0.0f, 1.0f, 0xd8 / 255.0f);
	public static Vector3f LAYOUT_GRID_BACKGROUND = new Vector3f(0xb2 / 255.0f, 0xb2 / 255.0f, 0xb2 / 255.0f);
	public static Vector3f LAYOUT_GRID_MOVEMENT = new Vector3f(0x4c / 255.0f, 0x4c / 255.0f, 0x4c / 255.0f);

	/** Screen pixels per inch. */
	public static float PPI = 96.0f;
	/** Base text size in pixels; the header band is 3.5 of it high. */
	public static int FONT_SIZE = 12;

	/** Names of the saved custom settings and layouts, as the services list them. */
	public static ERArray<String> CUSTOMS_LIST = new ERArray<String>();
	public static ERArray<String> LAYOUTS_LIST = new ERArray<String>();

	public static Vector3f MENU_COLOR_DARKER()
	{
		return MENU_COLOR.mul(0.7f);
	}

	public static Vector3f TEXT_COLOR_DARKER()
	{
		return TEXT_COLOR.mul(0.7f);
	}
}
