/*
 * Serializable snapshot of the user's viewer settings, carried between the GWT client and the
 * server. The boolean constructor copies each value from the static fields of ERSettings at call
 * time and turns every colour into a string through ColorMath.HEX_COLOR. The no-argument
 * constructor leaves all fields at Java defaults, as GWT deserialization needs.
 */
package com.calretro.epvweb.shared;

import com.calretro.epvlib.erbase.ERSettings;
import com.calretro.epvlib.math.ColorMath;
import com.google.gwt.user.client.rpc.IsSerializable;

import java.util.ArrayList;

public class EPVUserSettingsData implements IsSerializable
{
	public float DOUBLE_CLICK_SPEED;
	
	public float LONG_CLICK_SPEED;
	
	public int POPUP_ANIMATION_SPEED;
	
	public int REPORT_AREA_WIDTH;
	
	public boolean SHOW_ANNOTATIONS;
	
	public int HELP_STATE;
	
	public boolean SHOW_SCANNED_DOCUMENTS;
	
	public boolean DEFAULT_LINKING;
	
	public boolean ENABLE_WINDOW_OPEN;
	
	public String BACKGROUND_COLOR;
	
	public String MENU_COLOR;
	
	public String TEXT_COLOR;
	
	public String ANNOTATION_DEFAULT_COLOR;
	
	public String ANNOTATION_DEFAULT_SELECTED_COLOR;
	
	public String IMAGE_OVERLAYS_COLOR;
	
	public String LAYOUT_GRID_BACKGROUND;
	
	public String LAYOUT_GRID_MOVEMENT;
	
	public EPVUserSettingsData()
	{
	}
	
	/**
	 * Later changes to ERSettings do not reach this object, which must be rebuilt to pick them up.
	 */
	public EPVUserSettingsData(boolean save)
	{
		DOUBLE_CLICK_SPEED = ERSettings.DOUBLE_CLICK_SPEED;
		LONG_CLICK_SPEED = ERSettings.LONG_CLICK_SPEED;
		POPUP_ANIMATION_SPEED = ERSettings.POPUP_ANIMATION_SPEED;
		REPORT_AREA_WIDTH = ERSettings.REPORT_AREA_WIDTH;
		SHOW_ANNOTATIONS = ERSettings.SHOW_ANNOTATIONS;
		HELP_STATE = ERSettings.HELP_STATE;
		SHOW_SCANNED_DOCUMENTS = ERSettings.SHOW_SCANNED_DOCUMENTS;
		DEFAULT_LINKING = ERSettings.DEFAULT_LINKING;
		ENABLE_WINDOW_OPEN = ERSettings.ENABLE_WINDOW_OPEN;
		BACKGROUND_COLOR = ColorMath.HEX_COLOR(ERSettings.BACKGROUND_COLOR);
		MENU_COLOR = ColorMath.HEX_COLOR(ERSettings.MENU_COLOR);
		TEXT_COLOR = ColorMath.HEX_COLOR(ERSettings.TEXT_COLOR);
		ANNOTATION_DEFAULT_COLOR = ColorMath.HEX_COLOR(ERSettings.ANNOTATION_DEFAULT_COLOR);
		ANNOTATION_DEFAULT_SELECTED_COLOR = ColorMath.HEX_COLOR(ERSettings.ANNOTATION_DEFAULT_SELECTED_COLOR);
		IMAGE_OVERLAYS_COLOR = ColorMath.HEX_COLOR(ERSettings.IMAGE_OVERLAYS_COLOR);
		LAYOUT_GRID_BACKGROUND = ColorMath.HEX_COLOR(ERSettings.LAYOUT_GRID_BACKGROUND);
		LAYOUT_GRID_MOVEMENT = ColorMath.HEX_COLOR(ERSettings.LAYOUT_GRID_MOVEMENT);
	}
	
	/**
	 * Both lists stay null until addLists copies them from ERSettings. An object built by either
	 * constructor therefore carries no lists unless addLists is called before it is sent.
	 */
	public ArrayList<String> CUSTOMS_LIST = null;
	public ArrayList<String> LAYOUTS_LIST = null;
	
	public void addLists()
	{
		CUSTOMS_LIST = ERSettings.CUSTOMS_LIST.Array();
		LAYOUTS_LIST = ERSettings.LAYOUTS_LIST.Array();
	}
}
