package com.calretro.epvlib.view;

/**
 * What a button press was: CLICK, DOUBLE_CLICK or LONG_CLICK (see ERButton).
 */
public class ERClickEvent
{
	public static final int CLICK = 1, DOUBLE_CLICK = 2, LONG_CLICK = 4;

	private int m_nType;

	public ERClickEvent(int type)
	{
		m_nType = type;
	}

	public int Type() { return m_nType; }
}
