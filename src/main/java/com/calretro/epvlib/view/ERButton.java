package com.calretro.epvlib.view;

import com.calretro.epvlib.erbase.ERDoc;
import com.calretro.epvlib.erbase.ERSettings;
import com.calretro.epvlib.math.Vector3f;

/**
 * An icon button. The icon art is missing, so it draws a placeholder: a rounded box with the
 * title's initial. A release tells the parent's onButtonEvent whether it was a click, a double
 * click (within DOUBLE_CLICK_SPEED of the last click) or a long click (held LONG_CLICK_SPEED).
 */
public class ERButton extends ERWidget
{
	private static final float[] BOX = { -0.6f, -0.8f, 0.6f, -0.8f, 0.8f, -0.6f, 0.8f, 0.6f, 0.6f, 0.8f,
			-0.6f, 0.8f, -0.8f, 0.6f, -0.8f, -0.6f, -0.6f, -0.8f };

	private int m_nId, m_nType, m_nFixTexture;
	private String m_strTitle;
	private float m_fAlpha, m_fAlphaOn;
	private boolean m_bPressed;
	private double m_dDownTime, m_dLastClick;

	public ERButton(ERMobileView host, ERWidget parent, int id, int eventId, String title, float alpha, float alphaOn, int type)
	{
		super(host, parent, true, true);
		m_nId = id;
		nEventID = eventId;
		m_strTitle = title == null ? "" : title;
		m_fAlpha = alpha;
		m_fAlphaOn = alphaOn;
		m_nType = type;
	}

	@Override
	public int Id() { return m_nId; }

	/** 1 shows the button as on (highlighted), -1 as off, 0 as a plain button. */
	public void SetFixTexture(int fix)
	{
		m_nFixTexture = fix;
	}

	@Override
	protected void UpdateViewSelf(ERDoc doc)
	{
		float[] saved = renderer.PostProj().Get();
		if (scaleSet)
			renderer.PostProj().AddLinScaler(m_vScale);
		if (transSet)
			renderer.PostProj().AddLinTranslate(m_vTranslate);
		boolean on = m_nFixTexture == 1 || m_bPressed;
		float alpha = on ? m_fAlphaOn : m_fAlpha;
		if (on)
			renderer.RenderSolidRect(ERSettings.MENU_COLOR, 0.5f * alpha);
		renderer.RenderLine(BOX, 1, ERSettings.TEXT_COLOR, alpha);
		if (m_strTitle.length() > 0) {
			ERCamera cam = new ERCamera(0, 0, m_nWidth, m_nHeight, new Vector3f(), null, false, 1.0f, 512.0f);
			renderer.RenderText(m_strTitle.substring(0, 1), Anchor.MC, cam.GetGLCharSizeInches(m_nHeight / 2, true, 0), -2,
					new Vector3f(), cam, null, ERSettings.TEXT_COLOR, alpha);
		}
		renderer.PostProj().Set(saved);
	}

	@Override
	protected boolean MouseDown(int x, int y, int button)
	{
		m_bPressed = true;
		m_dDownTime = System.currentTimeMillis();
		return true;
	}

	@Override
	protected boolean MouseUp(int x, int y, int button)
	{
		if (!m_bPressed)
			return false;
		m_bPressed = false;
		double now = System.currentTimeMillis();
		int type = ERClickEvent.CLICK;
		if (now - m_dDownTime >= ERSettings.LONG_CLICK_SPEED)
			type = ERClickEvent.LONG_CLICK;
		else if (now - m_dLastClick < ERSettings.DOUBLE_CLICK_SPEED)
			type = ERClickEvent.DOUBLE_CLICK;
		m_dLastClick = type == ERClickEvent.CLICK ? now : 0;
		if (m_Parent != null)
			m_Parent.onButtonEvent(m_nId, new ERClickEvent(type), new Vector3f(x, y, 0));
		return true;
	}

	@Override
	protected boolean TouchBegin(ERTouchEvent te)
	{
		return MouseDown((int)te.x[0], (int)te.y[0], 1);
	}

	@Override
	protected boolean TouchEnd(ERTouchEvent te)
	{
		return MouseUp((int)te.x[0], (int)te.y[0], 1);
	}
}
