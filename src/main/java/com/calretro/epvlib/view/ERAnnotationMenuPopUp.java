/*
 * Builds one button per kind and lays them out from the right edge of the strip, in the frame of
 * the parent header. Any press first tells the series header that the menu is in use. A button's
 * release then passes its id on as the chosen kind. The parent must be an ERSeriesHeader, since
 * both casts need it.
 */
package com.calretro.epvlib.view;

import com.calretro.epvlib.annotation.AnnotationBase;
import com.calretro.epvlib.erbase.ERDoc;
import com.calretro.epvlib.erbase.ERSettings;
import com.calretro.epvlib.math.Vector3f;

/**
 * The series header's annotation menu: one button for each annotation kind (the ids are the
 * AnnotationBase kinds), right-aligned in its strip. Choosing one calls the header's
 * annotationSelected; pressing anywhere in it keeps it open.
 */
public class ERAnnotationMenuPopUp extends ERWidget
{
	/**
	 * KINDS and TITLES are parallel, so they must stay the same length: makeChildren reads TITLES
	 * at each KINDS index.
	 */
	private static final int[] KINDS = { AnnotationBase.RULER, AnnotationBase.AREA, AnnotationBase.ARROW, AnnotationBase.TEXT };
	private static final String[] TITLES = { "Ruler", "Free area", "Pointer", "Text" };

	public ERAnnotationMenuPopUp(ERMobileView host, ERWidget parent, boolean active, boolean visible)
	{
		super(host, parent, active, visible);
	}

	@Override
	protected void makeChildren()
	{
		for (int i = 0; i < KINDS.length; i++)
			children.add(new ERButton(m_Host, this, KINDS[i], KINDS[i], TITLES[i], ERHeader.icon_base_alpha, 0.99f, 1));
	}

	@Override
	protected void ResizeChildren()
	{
		ERHeader header = (ERHeader)m_Parent;
		header.SetScale(this);
		header.SetTranslate(this);
		for (int i = 0; i < children.size(); i++) {
			ERWidget b = children.get(i);
			// Slots are 1.125 icon widths apart, counted back from the right edge. With 4 buttons
			// 40 pixels wide, button 0 sits at m_nWidth - 180 and button 3 at m_nWidth - 45,
			// leaving 5-pixel gaps.
			int px = m_nWidth - (int)((children.size() - i) * 1.125f * m_nIconWidth);
			b.Resize(m_nPosX + px, m_nPosY + (m_nHeight - m_nIconHeight) / 2, m_nIconWidth, m_nIconHeight);
			// This runs after Resize because SetScale and SetTranslate read the button's new size
			// and position.
			header.SetScale(b);
			header.SetTranslate(b);
		}
	}

	@Override
	protected void UpdateViewSelf(ERDoc doc)
	{
		// The saved post-projection is restored after drawing, so the added scale and translate
		// stay local to this strip.
		float[] saved = renderer.PostProj().Get();
		renderer.PostProj().AddLinScaler(m_vScale);
		renderer.PostProj().AddLinTranslate(m_vTranslate);
		renderer.RenderSolidRect(ERSettings.MENU_COLOR_DARKER(), 0.99f);
		renderer.PostProj().Set(saved);
	}

	@Override
	public void onButtonEvent(int id, ERClickEvent e, Vector3f pos)
	{
		((ERSeriesHeader)m_Parent).annotationSelected(id);
	}

	@Override
	public boolean OnMouseDown(int x, int y, int button)
	{
		((ERSeriesHeader)m_Parent).annotationMenuActive();
		return super.OnMouseDown(x, y, button);
	}

	@Override
	public boolean OnTouchBegin(ERTouchEvent te)
	{
		((ERSeriesHeader)m_Parent).annotationMenuActive();
		return super.OnTouchBegin(te);
	}

	@Override
	protected boolean MouseDown(int x, int y, int button) { return true; }

	@Override
	protected boolean MouseMove(int x, int y, int button) { return true; }
}
