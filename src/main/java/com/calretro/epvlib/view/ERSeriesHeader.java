/*
 * Draws and runs the header strip of a tiled series view. It renders a text band with patient,
 * study and series details, a row of icon buttons on the right, and an annotation pop-up menu.
 * makeChildren builds the pop-up and the buttons, and ResizeButtons and updateOpenButton place the
 * buttons right to left in slots of 1.125 icon widths. Which slots are used depends on showLink
 * and on whether the open button exists. Clicks arrive in onButtonEvent by button id and go to the
 * parent tile view or the host app. Opening the menu hides the other children; closing starts a
 * timer that AnimateParameters counts down before restoring them, with menuopen, menuclosing and
 * ignoreNextClose shared across these paths.
 */
package com.calretro.epvlib.view;

import com.calretro.epvlib.erbase.ERDoc;
import com.calretro.epvlib.erbase.ERImage;
import com.calretro.epvlib.erbase.ERLocalized;
import com.calretro.epvlib.erbase.ERSeries;
import com.calretro.epvlib.erbase.ERSettings;
import com.calretro.epvlib.erbase.ERStudy;
import com.calretro.epvlib.math.JMathUtils;
import com.calretro.epvlib.math.Matrix4x4f;
import com.calretro.epvlib.math.Vector3f;

public class ERSeriesHeader extends ERHeader
{
	/**
	 * When true, the link button is shown and the open and annotation-toggle buttons sit one slot
	 * further left.
	 */
	private boolean		  showLink = true;
	protected ERWidget	  ann_menu;

	void toggleShowLink(boolean show)
	{
		// linkButton exists only after makeChildren. The other buttons are not moved here; they
		// follow showLink on the next updateOpenButton or ResizeButtons call.
		showLink = show;
		linkButton.setActive(showLink);
		linkButton.setVisible(showLink);
	}
	
	void windowOpenChange(boolean open)
	{
		// openButton is null on handheld hosts, because makeChildren creates it only when not
		// handheld.
		if (openButton != null) {
			openButton.setActive(open);
			openButton.setVisible(open);
		}
		// updateOpenButton sets the open button's visibility again from
		// ERSettings.ENABLE_WINDOW_OPEN and re-places it and the annotation-toggle button.
		updateOpenButton();
		
	}
	
	public ERSeriesHeader(ERMobileView host, ERWidget parent, boolean active, boolean visible)
	{
		super(host, parent, active, visible);
		nEventID = -5;
		// A parent that is not an ERTileView makes this cast throw ClassCastException.
		this.parent = (ERTileView)(parent);
	}
	//======================================================================
	protected void annotationSelected(int annotation)
	{
		// If the menu was just opened, ignoreNextClose makes this close call do nothing; the mode
		// switch on the parent still happens.
		m_Host.myApp.clientLog("annotation call:" + annotation);
		closeAnnotationMenu();
		parent.annotationMode(annotation);
	}
	/**
	 * Set by openMenu, so the first closeAnnotationMenu call after opening is ignored and only a
	 * later call starts the close timer.
	 */
	private boolean ignoreNextClose = false;
	//======================================================================
	protected void openMenu(int x, int y)
	{
		ignoreNextClose = true;
		// The loop also hides ann_menu, which is a child; it is shown again just below.
		for (int i = 0; i < children.size(); i++) {
			children.get(i).setVisible(false);
			children.get(i).setActive(false);
		}
		ann_menu.setVisible(true);
		ann_menu.setActive(true);
		ann_menu.Resize(x, y, 0, 0);
		// A coefficient of 0 gives zero icon size, and AnimateParameters then grows the pop-up
		// from the click point to full size.
		m_fStartupAnimationCoef = 0;
		ann_menu.setIconSize((int)(iconwidth * m_fStartupAnimationCoef), (int)(iconheight * m_fStartupAnimationCoef));

		SetStartup(x, y);
		menuopen = true;
		menuclosing = false;
		m_AnimTimeStamp.Update();
	}
	//======================================================================
	public void forceCloseAnnotationMenu()
	{
		// Does at once what AnimateParameters does when the close timer runs out. The loop shows
		// every child, so the link and open buttons are then reset from their own flags, and
		// ann_menu is hidden last.
		for (int i = 0; i < children.size(); i++) {
			children.get(i).setVisible(true);
			children.get(i).setActive(true);
		}
		linkButton.setActive(showLink);
		linkButton.setVisible(showLink);
		if (openButton != null) {
			openButton.setVisible(ERSettings.ENABLE_WINDOW_OPEN);
			openButton.setActive(ERSettings.ENABLE_WINDOW_OPEN);
		}
		ann_menu.setVisible(false);
		ann_menu.setActive(false);
		menuclosing = false;
		menuopen = false;
		m_fAnnMenuRemoveCount = 0;
	}

	//======================================================================
	public void closeAnnotationMenu()
	{
		// Only starts a delayed close; AnimateParameters restores the header once
		// m_fAnnMenuRemoveCount reaches m_fAnnMenuRemoveTime. Calls made while a close is already
		// pending do not restart the timer.
		if (ignoreNextClose) {
			ignoreNextClose = false;
			return;
		}
		if (menuclosing)
			return;
		menuclosing = true;
		m_fAnnMenuRemoveCount = 0;
		// Restarts the time base so the countdown measures only time from now.
		m_AnimTimeStamp.Update();
	}
	
	//======================================================================
	public void DoRender(Object image)
	{
		// Identity orientation with the camera at z = -100; the aspect ratio passed below is
		// height over width.
		Matrix4x4f mOrient = new Matrix4x4f();
		mOrient.r1(1.f, 0.f, 0.f);
		mOrient.r2(0.f, 1.f, 0.f);
		mOrient.r3(0.f, 0.f, 1.f);
		Vector3f pos = new Vector3f(0.f, 0.f, -100.f);
		ERCamera vph = new ERCamera(0, 0, m_nWidth, m_nHeight, pos, mOrient, false, (float)m_nHeight/m_nWidth, 512.f);
		renderer.PostProj().SetLinTranslate(0.f, 0.f, 0.f);
		renderer.PostProj().SetLinScaler(1.f, 1.f, 1.f);
		renderer.RenderSolidRect(ERSettings.MENU_COLOR_DARKER(), 0.99f);
		// The image must be an ERImage with a parent series and study; each is used without a null
		// check.
		ERSeries pSer = ((ERImage)image).GetParentSeries();
		ERStudy pStdy = pSer.GetParentStudy();
		String patient = pStdy.GetPatientName();
		String studytime = pStdy.GetStudyDateTime();
		String patientdob = pStdy.GetPatientDOB();
		String patientage = pStdy.GetPatientAge();
		String patientsex = pStdy.GetPatientSex();
		String accn = pStdy.GetStudyAccn();
		// The loop leaves serIndex 1-based. For example, a series at index 2 of 5 gives "Series
		// 3/5". If pSer is not found, serIndex ends equal to NumSeries.
		int serIndex = 0;
		// find the 1-based position of this series in its study
		for (; serIndex < pStdy.NumSeries(); ++serIndex)
			if (pStdy.GetSeries(serIndex) == pSer) {
				++serIndex;
				break;
			}

		// setup some header text
		String seriesInfo = "Series "+serIndex+"/"+ pStdy.NumSeries()+" ("+pSer.NumImages()+" Images)";
		String seriesDesc = pSer.GetSeriesModality() + " " + pSer.GetSeriesDescription();
		String patientInfo = patientdob.concat(patientage).concat(" ").concat(patientsex);
			
		// prepare the geometry necessary for rendering
		float fCharSize = vph.GetGLCharSizeInches(ERMobileView.CHARSIZE_SMALL, true, 0.f);
		float fLineSpacing = fCharSize * 1.5f;
		float line = 0.25f * fCharSize;
		// l is an estimated character width in view units. ml is the widest left-column text, and
		// the two smaller rows are weighted by 0.7 to match the size shrink below. For example,
		// with patient 20 chars, accession 10 and patientInfo 30, ml = max(20l, 7l, 21l) = 21l and
		// tab = 22l, the x offset of the right column.
		float l = fCharSize * m_nHeight/m_nWidth;
		float ml = JMathUtils.JMax(patient.length() * l, JMathUtils.JMax(accn.length()  * l * 0.7f, patientInfo.length() * l * 0.7f));
		float tab = ml + l;

		float alpha = 1.f;
		// Rows are placed down from the top edge at y = 1; the first row uses the full character
		// size.
		renderer.RenderText(patient,  Anchor.TL, fCharSize, -2.f, new Vector3f(-0.95f, 1.f - line, 0.f), vph,
			parent.m_OrientationTransform, ERSettings.TEXT_COLOR, alpha);
		renderer.RenderText(studytime, Anchor.TL, fCharSize, -2.f, new Vector3f(-0.95f + tab, 1.f - line, 0.f), vph,
			parent.m_OrientationTransform, ERSettings.TEXT_COLOR, alpha);
		line += fLineSpacing;
		// Rows two and three use 70% of the character size, and the spacing is recomputed from it.
		fCharSize *= 0.7f;
		fLineSpacing = fCharSize * 1.5f;
		renderer.RenderText(patientInfo, Anchor.TL, fCharSize, -2.f, new Vector3f(-0.95f, 1.f - line, 0.f), vph,
			parent.m_OrientationTransform, ERSettings.TEXT_COLOR_DARKER(), alpha);
		renderer.RenderText(seriesInfo, Anchor.TL, fCharSize, -2.f, new Vector3f(-0.95f + tab, 1.f - line, 0.f), vph,
			parent.m_OrientationTransform, ERSettings.TEXT_COLOR_DARKER(), alpha);
		line += fLineSpacing;
		renderer.RenderText(accn, Anchor.TL, fCharSize, -2.f, new Vector3f(-0.95f, 1.f - line, 0.f), vph,
		parent.m_OrientationTransform, ERSettings.TEXT_COLOR_DARKER(), alpha);
		renderer.RenderText(seriesDesc, Anchor.TL, fCharSize, -2.f, new Vector3f(-0.95f + tab, 1.f - line, 0.f), vph,
			parent.m_OrientationTransform, ERSettings.TEXT_COLOR, alpha);		
	}

	public boolean menuopen =false;
	public boolean menuclosing = false;
	/**
	 * Delay in milliseconds between a close request and restoring the header buttons.
	 */
	private float m_fAnnMenuRemoveTime = 1000.f;
	private float m_fAnnMenuRemoveCount = 0.f;
	private ERButton linkButton;
	private ERButton openButton;
	private ERButton annTogButton;

	///=============================================================================
	protected void AnimateParameters()
	{
		// During a pending close this adds elapsed time to the countdown. Only a later call, once
		// the count has reached the limit and menuopen is set, restores the children and hides the
		// menu.
		float passed_ms = m_AnimTimeStamp.Elapsed();
		if (menuclosing == true && m_fAnnMenuRemoveCount < m_fAnnMenuRemoveTime)
			m_fAnnMenuRemoveCount += passed_ms;
		else if (menuclosing == true && menuopen == true && m_fAnnMenuRemoveCount >= m_fAnnMenuRemoveTime) {
			for (int i = 0; i < children.size(); i++) {
				children.get(i).setVisible(true);
				children.get(i).setActive(true);
			}
			linkButton.setActive(showLink);
			linkButton.setVisible(showLink);
			if (openButton != null) {
				openButton.setVisible(ERSettings.ENABLE_WINDOW_OPEN);
				openButton.setActive(ERSettings.ENABLE_WINDOW_OPEN);
			}
			ann_menu.setVisible(false);
			ann_menu.setActive(false);
			menuclosing = false;
			menuopen = false;
			m_fAnnMenuRemoveCount = 0;
		}
		
		if (m_fStartupAnimationCoef != 1.f) {
			// The coefficient is clamped to exactly 1, which ends this block. Position and size
			// are interpolated from the startup point to the top-right slot; at 0.5 the menu is
			// halfway there and at half size.
			m_fStartupAnimationCoef += passed_ms / ERSettings.POPUP_ANIMATION_SPEED ;
			if (m_fStartupAnimationCoef > 1.f)
				m_fStartupAnimationCoef = 1.f;
			// The same width formula as ResizeChildren, so the grown menu ends exactly where
			// ResizeChildren places it.
			int w = (int)(0.125 + 6.75 * iconwidth);
			float px = (m_nPosX + m_nWidth - w);
			float py = m_nPosY;
			px = m_fStartupAnimationCoef * px + ((1 - m_fStartupAnimationCoef) * m_nStartupAnimationX);
			py = m_fStartupAnimationCoef * py + ((1 - m_fStartupAnimationCoef) * m_nStartupAnimationY);
			if (ann_menu.isVisible()) {
				ann_menu.setIconSize((int)(m_fStartupAnimationCoef * iconwidth), (int)(m_fStartupAnimationCoef * iconheight));
				ann_menu.Resize((int)px, (int)py, (int)(m_fStartupAnimationCoef * w), (int)(m_fStartupAnimationCoef * m_nHeight));
			}
		}
		// Without this reset, the next Elapsed would also count time already added.
		m_AnimTimeStamp.Update();

	}
	//======================================================================
	protected void UpdateViewSelf( ERDoc doc )
	{
	    // A non-positive header height means the header is not shown, so nothing is drawn.
	    if (parent.seriesHeaderHeight<=0) return;
		ERImage image = parent.getImage();
		Prerender(image, 0);

		// A texture left by Prerender is drawn as a sprite; otherwise the text is drawn directly.
		if (prerenderedTexture != null)
			renderer.RenderSprite(prerenderedTexture, 0.99f);
		else
			DoRender(image);
	}
	//======================================================================
	protected void UpdateViewChildren( ERDoc doc )
	{
		// While the info panel is expanded, no child is drawn; while the menu is shown, it
		// replaces the buttons.
		if (m_bInfoExpanded) {
			return;
		} else if (ann_menu.isVisible())
			ann_menu.UpdateView(null);
		else {
			// Backing rectangle behind the buttons: 4.625 icon widths when there is no open
			// button, and 5.75 when there is, which adds one 1.125 slot. The translation puts its
			// centre half that width from the right edge in -1..1 units.
			if (m_Host.handheld || !ERSettings.ENABLE_WINDOW_OPEN) {
				renderer.PostProj().AddLinTranslate(1.f - iconwidth * 2.3125f/m_nWidth * 2, 0, 0);
				renderer.PostProj().AddLinScaler(4.625f*iconwidth/m_nWidth, 1.f, 1.f);
			} else {
				renderer.PostProj().AddLinTranslate(1.f - iconwidth * 2.875f/m_nWidth * 2, 0, 0);
				renderer.PostProj().AddLinScaler(5.75f*iconwidth/m_nWidth, 1.f, 1.f);
			}
			renderer.RenderSolidRect(ERSettings.MENU_COLOR_DARKER(), 0.99f);
			renderer.PostProj().Redo();

			// Texture 1 marks linking on and -1 marks it off.
			if (parent.Linking())
				linkButton.SetFixTexture(1);
			else
				linkButton.SetFixTexture(-1);
			// the rest of the header widgets render normally
			for (int i = 0; i < children.Size(); ++i)
				children.Get(i).UpdateView(null);
		}
	}
	//======================================================================
	protected void makeChildren()
	{
		// ann_menu is added first, then the buttons numbered 27, 30, 28, 25 (only when not
		// handheld) and 29; these numbers match the ids handled in onButtonEvent and
		// ResizeButtons.
		children.Clear();
		ann_menu = new ERAnnotationMenuPopUp(m_Host, this, false, false);
		children.add(ann_menu);
		// report panel button
		ERButton button = new ERButton(m_Host, this, 27, 27, ERLocalized.getResource(ERLocalized.toggle_report_panel), icon_base_alpha, 0.99f, 1);
		button.SetRenderer(renderer);
		children.Add(button);
		button = new ERButton(m_Host, this, 30, 30,
					ERLocalized.getResource(ERLocalized.create_annotations), icon_base_alpha, 0.99f, 1);
		button.SetRenderer(renderer);
		children.Add(button);
		// make the linkbutton
		linkButton = new ERButton(m_Host, this, 28, 28, ERLocalized.getResource(ERLocalized.toggle_series_linking), icon_base_alpha, 0.99f, 1);
		linkButton.SetRenderer(renderer);
		children.Add(linkButton);
		if (!m_Host.handheld) {
			openButton = new ERButton(m_Host, this, 25, 25, ERLocalized.getResource(ERLocalized.open_image), icon_base_alpha, 0.99f, 4);
			openButton.SetRenderer(renderer);
			openButton.setActive(ERSettings.ENABLE_WINDOW_OPEN);
			openButton.setVisible(ERSettings.ENABLE_WINDOW_OPEN);
			children.Add(openButton);
		}
		annTogButton = new ERButton(m_Host, this, 29, 29, ERLocalized.getResource(ERLocalized.toggle_annotations), icon_base_alpha, 0.99f, 1);
		annTogButton.SetRenderer(renderer);
		children.Add(annTogButton);
	}
	public void updateOpenButton() {
		int px = 0;
		int py = 0;
		// When linking is shown, the open button takes the 4.5 slot; otherwise it takes the link
		// button's 3.375 slot.
		if (openButton != null) {
			openButton.setVisible(ERSettings.ENABLE_WINDOW_OPEN);
			openButton.setActive(ERSettings.ENABLE_WINDOW_OPEN);
			if (showLink)
				px = (int)(m_nWidth - (iconwidth * 4.5)); 
			else 
				px = (int)(m_nWidth - (iconwidth * 3.375));
			py = (m_nHeight - iconheight) / 2;
			openButton.Resize(m_nPosX + px, m_nPosY+py, iconwidth, iconheight);
			SetScale(openButton);
			SetTranslate(openButton);
		}
		// The annotation toggle is leftmost. With showLink and an open button, cnt = 4 gives x =
		// width − 5 × 1.125 = 5.625 icon widths from the right. m_fButtonsLeft records that left
		// edge.
		int cnt = 3;
		if (showLink)
			cnt = 4;
		if (m_Host.handheld || !ERSettings.ENABLE_WINDOW_OPEN)
			px = (int)(m_nWidth - (iconwidth) * ((cnt)*1.125));
		else 
			px = (int)(m_nWidth - (iconwidth) * ((cnt+1)*1.125));
		m_fButtonsLeft = m_nPosX + px;
		py = (m_nHeight - iconheight) / 2;
		annTogButton.Resize(m_nPosX + px, m_nPosY+py, iconwidth, iconheight);
		SetScale(annTogButton);
		SetTranslate(annTogButton);
	}
	public void onButtonEvent(int id, ERClickEvent e, Vector3f pos)
	{
		switch (id) {
		case 25:
			// A long click always goes through ProcessMessage and skips the AppControl query.
			if (e.Type() == ERClickEvent.LONG_CLICK) {
				ProcessMessage(2,pos,"cSeriesID="+parent.m_pImage.GetParentSeries().GetSeriesUID()+ "&cImageID="+
						parent.m_pImage.getImageIndex());
			} else {
				// An AppControl(9) result of 0 sends the series and image ids through
				// AppControl(8); any other result uses ProcessMessage, as a long click does.
				int showBlock = m_Host.myApp.AppControl(9, 0, "");
				if (showBlock ==0)
					m_Host.myApp.AppControl(8, -1, "cSeriesID="+parent.m_pImage.GetParentSeries().GetSeriesUID()+ "&cImageID="+parent.m_pImage.getImageIndex());
				else
					ProcessMessage(2, pos, "cSeriesID="+parent.m_pImage.GetParentSeries().GetSeriesUID()+ "&cImageID="+parent.m_pImage.getImageIndex());
			}
			break;
		case 28: // toggle linking
			parent.SetLinking();
			break;
		case 29: // turn on and off standard annotations
			// Flips the parent's annotation flag and shows it on the button, with texture 1 for on
			// and -1 for off.
			parent.show_annotations = !parent.show_annotations;
			annTogButton.SetFixTexture(parent.show_annotations ? 1:-1);
			break;
		case 27: // toggle the report panel
			m_Host.myApp.AppControl(1, parent.getStudyIndex(), null);
			break;
		
		case 30: // open the annotation menu
			openMenu((int)(pos.x), (int)(pos.y));
			break; 
		}
	}

	//======================================================================
	public void showAnnotations()
	{
		annTogButton.SetFixTexture(parent.show_annotations ? 1: -1);
	}
	/**
	 * Empty; button and menu placement happens in ResizeChildren.
	 */
	protected void ResizeSelf()
	{
	}

	/**
	 * Slots measured from the right edge in icon widths: 27 at 1.125, 30 at 2.25, 28 at 3.375, 25
	 * at 4.5 (or 3.375 when the link is hidden), and 29 leftmost. A hidden link button keeps its
	 * old bounds.
	 */
	private void ResizeButtons() {
		for (int i = 0; i < children.Size(); ++i) {
			int cnt;
			ERWidget w = children.get(i);
			switch(w.Id()) {
			case 27:
				int px = (int)(m_nWidth - (iconwidth) * (1.125));
				int py = (m_nHeight - iconheight) / 2;
				w.Resize(m_nPosX + px, m_nPosY+py, iconwidth, iconheight);
				SetScale(w);
				SetTranslate(w);
				break;
			case 28:
				if (showLink) {
					px = (int)(m_nWidth - (iconwidth) * (3.375));
					py = (m_nHeight - iconheight) / 2;
					w.Resize(m_nPosX + px, m_nPosY+py, iconwidth, iconheight);
					SetScale(w);
					SetTranslate(w);
				}
				break;
			case 29:
				cnt = 3;
				if (showLink)
					cnt = 4;
				if (m_Host.handheld || !ERSettings.ENABLE_WINDOW_OPEN)
					px = (int)(m_nWidth - (iconwidth) * ((cnt)*1.125));
				else 
					px = (int)(m_nWidth - (iconwidth) * ((cnt+1)*1.125));
				m_fButtonsLeft = m_nPosX + px;
				py = (m_nHeight - iconheight) / 2;
				w.Resize(m_nPosX + px, m_nPosY+py, iconwidth, iconheight);
				SetScale(w);
				SetTranslate(w);
				annTogButton.SetFixTexture(parent.show_annotations ? 1: -1);
				break;
			case 30:
				px = (int)(m_nWidth - (iconwidth) * (2.25));
				py = (m_nHeight - iconheight) / 2;
				w.Resize(m_nPosX + px, m_nPosY+py, iconwidth, iconheight);
				SetScale(w);
				SetTranslate(w);
				break;
			case 25:
				if (showLink)
					px = (int)(m_nWidth - (iconwidth) * (4.5)); 
				else 
					px = (int)(m_nWidth - (iconwidth) * (3.375));
				py = (m_nHeight - iconheight) / 2;
				w.Resize(m_nPosX + px, m_nPosY+py, iconwidth, iconheight);
				SetScale(w);
				SetTranslate(w);
				break;
			}
		}
	}
	protected void ResizeChildren()
	{
		// The menu is anchored to the right edge at full header height, with full-size icons.
		int width = (int)(0.125 + 6.75 * iconwidth);
		ann_menu.Resize(
				(m_nPosX + m_nWidth - width), 
				(m_nPosY), width, m_nHeight);
		ann_menu.setIconSize(iconwidth, iconheight);
		ResizeButtons();
	}
	
	protected void annotationMenuActive() {
		menuclosing = false;
	}
	//======================================================================
	protected boolean MouseMove( int x, int y, int buttonmask )
	{
		// Any pointer move while the menu is open requests a close. The first request after
		// opening is swallowed by ignoreNextClose.
		if (menuopen)
			closeAnnotationMenu();
		return true;
	}
	protected boolean TouchMove( ERTouchEvent te, ERTouchEvent pte )
	{
		// Only the first touch point is used, with a button mask of 0.
		return MouseMove( (int)te.x[0] , (int)te.y[0], 0);
	}
}
