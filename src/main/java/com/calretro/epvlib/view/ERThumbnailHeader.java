/*
 * Draws the band over a thumbnail: a dark translucent strip, then the series' modality and
 * description, with its image count below in smaller, darker text. SetImage must come first, since
 * UpdateViewSelf draws nothing without an image; it asks Prerender for a texture and draws that as
 * a sprite, or draws directly with DoRender when none was made.
 */
package com.calretro.epvlib.view;

import com.calretro.epvlib.erbase.ERDoc;
import com.calretro.epvlib.erbase.ERImage;
import com.calretro.epvlib.erbase.ERSeries;
import com.calretro.epvlib.erbase.ERSettings;
import com.calretro.epvlib.math.Vector3f;

/**
 * The band on top of a thumbnail: the series' modality and description and its image count.
 */
public class ERThumbnailHeader extends ERHeader
{
	private ERImage m_pImage;

	public ERThumbnailHeader(ERMobileView host, ERWidget parent, boolean active, boolean visible)
	{
		super(host, parent, active, visible);
	}

	public void SetImage(ERImage image)
	{
		m_pImage = image;
	}

	@Override
	public void DoRender(Object image)
	{
		renderer.RenderSolidRect(ERSettings.MENU_COLOR_DARKER(), 0.8f);
		ERSeries ser = ((ERImage)image).GetParentSeries();
		if (ser == null)
			return;
		// The camera spans the band itself, so text sizes follow the band's pixel height; Math.max
		// keeps a zero width from dividing.
		ERCamera vph = new ERCamera(0, 0, m_nWidth, m_nHeight, new Vector3f(0.f, 0.f, -100.f), null, false, (float)m_nHeight / Math.max(1, m_nWidth), 512.f);
		float fCharSize = vph.GetGLCharSizeInches(ERSettings.FONT_SIZE, true, 0.f);
		float line = 0.25f * fCharSize;
		renderer.RenderText(ser.GetSeriesModality() + " " + ser.GetSeriesDescription(), Anchor.TL, fCharSize, -2.f,
				new Vector3f(-0.95f, 1.f - line, 0.f), vph, null, ERSettings.TEXT_COLOR, 1.f);
		// With fCharSize 0.2, the title sits at y 0.95 and the count at 0.65.
		line += fCharSize * 1.5f;
		renderer.RenderText(ser.NumImages() + " Images", Anchor.TL, fCharSize * 0.7f, -2.f,
				new Vector3f(-0.95f, 1.f - line, 0.f), vph, null, ERSettings.TEXT_COLOR_DARKER(), 1.f);
	}

	@Override
	protected void UpdateViewSelf(ERDoc doc)
	{
		if (m_pImage == null)
			return;
		Prerender(m_pImage, 0);
		if (prerenderedTexture != null)
			renderer.RenderSprite(prerenderedTexture, 0.99f);
		else
			DoRender(m_pImage);
	}
}
