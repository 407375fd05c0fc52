/*
 * Gives the relative image path for each help-overlay icon. Every method returns one fixed string,
 * so the files must exist under images/ next to the page.
 */
package com.calretro.epvweb.client;

public class EPVWebHelpIcons {
	public String     helpBack() {
		return "images/help_back.png";
	}
	
	public String     helpRotate() {
		return "images/help_rotate.png";
	}
	
	public String     helpFlipHorizontal() {
		return "images/help_flip_horizontal.png";
	}

	/**
	 * This path contains an upper-case R, which matters wherever file names are case-sensitive.
	 */
	public String     helpBackRight() {
		return "images/help_back_Right.png";
	}

	public String     helpPrevious() {
		return "images/help_previous.png";
	}

	public String helpScroll() {
		return "images/help_scroll.png";
	}

	public String helpFlipVertical() {
		return "images/help_flip_vertical.png";
	}

	public String helpNext() {
		return "images/help_next.png";
	}
	
	public String helpShowHidePIP() {
		return "images/help_showhidepip.png";
	}
	
	public String helpSelectPIP() {
		return "images/help_selectpip.png";
	}
	
	public String helpPlaceEndPoint() {
		return "images/help_placeendpoint.png";
	}
	
	public String helpResetRuler() {
		return "images/help_resetruler.png";
	}
	
	public String helpQuickMeasure() {
		return "images/help_quickmeasure.png";
	}
}
