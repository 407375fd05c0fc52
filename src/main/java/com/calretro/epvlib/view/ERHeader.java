package com.calretro.epvlib.view;

import com.calretro.epvlib.erbase.ERSettings;
import com.calretro.epvlib.math.Vector3f;

/**
 * A header band with a row of icon buttons. Its text is drawn once by DoRender into a texture
 * (Prerender) and then drawn as a sprite; the buttons are placed in the header's own projected
 * frame by SetScale/SetTranslate.
 */
public abstract class ERHeader extends ERWidget
{
	public static float icon_base_alpha = 0.6f;

	protected int iconwidth, iconheight;
	/** The tile the header belongs to (null for a thumbnail's header). */
	protected ERTileView parent;
	protected float m_fStartupAnimationCoef = 1.0f;
	protected int m_nStartupAnimationX, m_nStartupAnimationY;
	protected boolean m_bInfoExpanded;
	protected float m_fButtonsLeft;
	protected Object prerenderedTexture;
	private Object m_pPrerenderedFor;
	private int m_nPrerenderedW, m_nPrerenderedH;
	private boolean m_bRedoPrerender;

	public ERHeader(ERMobileView host, ERWidget parent, boolean active, boolean visible)
	{
		super(host, parent, active, visible);
	}

	/** Draws the header's content over the whole [-1,1] square. */
	public abstract void DoRender(Object image);

	@Override
	public void Resize(int x, int y, int w, int h)
	{
		iconwidth = iconheight = Math.min((int)(2.5f * ERSettings.FONT_SIZE), h);
		super.Resize(x, y, w, h);
	}

	/** The point the menu animation starts from, in canvas pixels. */
	protected void SetStartup(int x, int y)
	{
		m_nStartupAnimationX = x;
		m_nStartupAnimationY = y;
	}

	/** Scales a widget of this header's frame to its own size. */
	protected void SetScale(ERWidget w)
	{
		w.setScale(new Vector3f((float)w.Width() / Math.max(1, m_nWidth), (float)w.Height() / Math.max(1, m_nHeight), 1.0f));
	}

	/** Moves a widget of this header's frame to its own place. */
	protected void SetTranslate(ERWidget w)
	{
		float hw = Math.max(1, m_nWidth) / 2.0f, hh = Math.max(1, m_nHeight) / 2.0f;
		float x = (w.PosX() - m_nPosX + w.Width() / 2.0f - hw) / hw;
		float y = -(w.PosY() - m_nPosY + w.Height() / 2.0f - hh) / hh;
		if (renderer != null) {
			x *= renderer.ScaleWidth(m_nWidth);
			y *= renderer.ScaleHeight(m_nHeight);
		}
		w.setTranslate(new Vector3f(x, y, 0.0f));
	}

	/**
	 * Renders DoRender(image) into prerenderedTexture, unless it already holds this image at this
	 * size. Without a canvas the texture stays null and the caller draws with DoRender.
	 */
	protected void Prerender(Object image, int n)
	{
		if (renderer == null || image == null) {
			prerenderedTexture = null;
			return;
		}
		if (prerenderedTexture != null && !m_bRedoPrerender && image == m_pPrerenderedFor
				&& m_nWidth == m_nPrerenderedW && m_nHeight == m_nPrerenderedH)
			return;
		Object t = renderer.BeginOffscreen(m_nWidth, m_nHeight);
		if (t != null) {
			try {
				DoRender(image);
			} finally {
				renderer.EndOffscreen();
			}
		}
		prerenderedTexture = t;
		m_pPrerenderedFor = image;
		m_nPrerenderedW = m_nWidth;
		m_nPrerenderedH = m_nHeight;
		m_bRedoPrerender = false;
	}

	/** Makes the next Prerender draw again. */
	protected void SkipPrerender()
	{
		m_bRedoPrerender = true;
	}

	public void dropPrerendered(ERRenderer r)
	{
		prerenderedTexture = null;
	}
}
