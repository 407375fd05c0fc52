/*
 * Draws one image's thumbnail inside its parent ERTileView, with a header strip along the top and,
 * on non-handheld hosts, an open-series button in the lower-right corner. ResizeSelf rebuilds the
 * camera and, when the size changed, works out the header's scale and offset; ResizeChildren then
 * places the header and the button. UpdateViewSelf pushes this widget's own scale and translate
 * onto the renderer's post-projection and draws the image. UpdateViewChildren draws the children
 * and then takes those transforms off again, so the two update calls must run as a pair, in that
 * order. Clicks on the button (id 25) ask for the image's series to be opened.
 */
package com.calretro.epvlib.view;

import com.calretro.epvlib.erbase.ERDoc;
import com.calretro.epvlib.erbase.ERImage;
import com.calretro.epvlib.erbase.ERLocalized;
import com.calretro.epvlib.erbase.ERSettings;
import com.calretro.epvlib.math.Matrix4x4f;
import com.calretro.epvlib.math.Vector3f;

public class ERThumbnail extends ERWidget {
	
	/**
	 * The cast needs the header built in makeChildren to be an ERHeader, or it throws.
	 */
	protected void SkipPrerender()
	{
		((ERHeader)m_wHeader).SkipPrerender();
	}
	
	// Invoke this method to set the state of the open widget to the argument
	void windowOpenChange(boolean activate) {
		// Active and visible are kept equal, the same way makeChildren sets them from
		// ENABLE_WINDOW_OPEN.
		m_wOpen.setActive(activate);
		m_wOpen.setVisible(activate);
	}

	private ERImage m_pImage = null;
	/**
	 * Rebuilt on every ResizeSelf and read by UpdateViewSelf, so a resize has to happen before the
	 * first draw.
	 */
	private ERCamera m_pThumbViewport;
	
	/**
	 * When true, UpdateViewSelf draws a border over the image.
	 */
	private boolean SeriesSelector = true;
	
	public void SetImage(ERImage image)
	{
		m_pImage = image;
	}
	
	public ERImage GetImage() { return m_pImage; }
	
	/**
	 * m_wHeader is read right after super returns, so it has to be set by then.
	 */
	public ERThumbnail(ERMobileView host, ERWidget parent, boolean active, boolean visible, ERImage image, boolean series)
	{
		super(host, parent, active, visible);
		
		nEventID = -3;

		m_pImage = image;

		SeriesSelector = series;
		
		ERThumbnailHeader tnh = (ERThumbnailHeader)m_wHeader;
		tnh.SetImage(image);
	}

	@Override
	protected void SetRendererChildren() 
	{ 
		m_wHeader.SetRenderer(renderer);
		m_wOpen.SetRenderer(renderer);
	}

	@Override
	protected void AnimateParameters() {
		// There are no animation parameters in this class
	}

	@Override
	protected void UpdateViewSelf(ERDoc doc) 
	{
		// The parent must be an ERTileView, because it supplies the orientation transform and
		// global alpha used below.
		ERTileView view = (ERTileView)m_Parent;
		// The thumbnail of m_pImage is drawn, not the image itself, so m_pImage must be non-null
		// here.
		ERImage img = m_pImage.GetThumbnail();
		
				
		// The widget's own transforms pushed here stay on until UpdateViewChildren takes them off
		// again.
		if(scaleSet) {
			renderer.PostProj().AddLinScaler(m_vScale);
		}
		if(transSet) {
			renderer.PostProj().AddLinTranslate(m_vTranslate);
		}
		
		// Orientation is fixed at 0 with no transition, so every thumbnail is fitted unrotated.
		int orientation             = 0;
		int newOrientation          = 0;
		float fOrientationTransition = 0;
    
		m_pThumbViewport.LookAtSlice(img, false);		
		m_pThumbViewport.SetWindowLevelForImage(img, false);
		m_pThumbViewport.SetFit(orientation, false, newOrientation, fOrientationTransition);	
		
		renderer.RenderImage(img, m_pThumbViewport, view.getOrientationTransform(), view.getGlobalAlpha());
		
		if (SeriesSelector)
		{
			// The border is drawn after the image so that it lies on top of it.
			renderer.RenderLine(ERRendererGlobals.borderCoords, 4, ERSettings.MENU_COLOR_DARKER(), 0.99f);
		}
	}
	
	protected void UpdateViewTransition()
	{
		// UpdateViewSelf never reads its doc argument, so null is accepted here.
		UpdateViewSelf(null);
	}

	@Override
	protected void UpdateViewChildren(ERDoc doc) 
	{
		// The header transform wraps only the header's UpdateView and is undone straight after, so
		// it never reaches the open button.
		renderer.PostProj().AddLinScaler(headerScale);
		renderer.PostProj().AddLinTranslate(headerTrans);
		m_wHeader.UpdateView();
		renderer.PostProj().AddLinScaler(headerScale.inv());
		renderer.PostProj().AddLinTranslate(headerTrans.mul(-1.0f));

		if(!m_Host.handheld && ERSettings.ENABLE_WINDOW_OPEN) {
			m_wOpen.UpdateView();
		}
		
		// Takes off the scale and translate that UpdateViewSelf pushed, leaving the
		// post-projection as it was before this widget drew.
		if(scaleSet) {
			renderer.PostProj().AddLinScaler(m_vScale.inv());
		}
		if(transSet) {
			renderer.PostProj().AddLinTranslate(m_vTranslate.mul(-1.0f));
		}
	}
	
	public void dropPrerendered(ERRenderer renderer) {
		((ERThumbnailHeader)m_wHeader).dropPrerendered(renderer);
	}
	
	// Header and open series icon
	public ERWidget						m_wHeader, m_wOpen;

	@Override
	protected void makeChildren(){
		m_wHeader = new ERThumbnailHeader(m_Host, this, true, true);
		children.add(m_wHeader);

		m_wOpen = new ERButton(m_Host, this, 25, 25, ERLocalized.getResource(ERLocalized.open_series), ERHeader.icon_base_alpha, 0.99f, 4);
		m_wOpen.setActive(ERSettings.ENABLE_WINDOW_OPEN);
		m_wOpen.setVisible(ERSettings.ENABLE_WINDOW_OPEN);
		children.add(m_wOpen);
	}
	
	@Override
	public void onButtonEvent(int id, ERClickEvent event, Vector3f pos) {
		// A long click always goes through ProcessMessage. Other events go to the host app when
		// AppControl(9) returns 0, and to ProcessMessage otherwise.
		if (id == 25) {
			// The image must belong to a series, or this line throws.
			String s_id = m_pImage.GetParentSeries().GetSeriesUID();
			if (event.Type() == ERClickEvent.LONG_CLICK) {
				ProcessMessage(2, pos, "cSeriesID=" + s_id);
			} else {
				if (m_Host.myApp.AppControl(9, 0, "") == 0) {
					m_Host.myApp.AppControl(8, -1, "cSeriesID=" + s_id);
				} else {
					ProcessMessage(2, pos, "cSeriesID=" + s_id);
				}
			}
		}
	}
	
	/**
	 * These stay at identity until ResizeSelf sees the first size change.
	 */
	private Vector3f headerTrans = new Vector3f(0,0,0);
	private Vector3f headerScale = new Vector3f(1,1,1);
	

	@Override
	protected void ResizeSelf() 
	{
		// The camera is placed at z -100 with identity orientation and aspect height/width, and it
		// is rebuilt even when the size is unchanged.
		Vector3f pos = new Vector3f(0.0f, 0.0f, -100.0f);
		Matrix4x4f mOrient = new Matrix4x4f();
		mOrient.r1(1.0f, 0.0f, 0.0f);
		mOrient.r2(0.0f, 1.0f, 0.0f);
		mOrient.r3(0.0f, 0.0f, 1.0f);
		m_pThumbViewport = new ERCamera(m_nPosX, m_nPosY, m_nWidth, m_nHeight,
												pos, mOrient, false, (float)m_nHeight/m_nWidth, 512.0f);
		
		if(m_nHeight != old_Height || m_nWidth != old_Width) {
			headerScale = new Vector3f();
			headerScale.x = 1.0f;
			// Example: FONT_SIZE 10 and height 200 give a header 35 px tall, so scale y = 35/200 =
			// 0.175 and translate y = -(17.5-100)/100 = 0.825 times ScaleHeight(200), which moves
			// the header's centre up to 17.5 px below the top.
			headerScale.y = (3.5f * ERSettings.FONT_SIZE)/m_nHeight;
			headerScale.z = 1.0f;
			
			headerTrans = new Vector3f();
			headerTrans.x = 0.0f;
			headerTrans.y = -(1.75f * ERSettings.FONT_SIZE - m_nHeight/2)/(m_nHeight/2) * renderer.ScaleHeight(m_nHeight);
			headerTrans.z = 0.0f;
		}
	}

	@Override
	protected void ResizeChildren() 
	{
		// The header is resized when the size changed or its position no longer matches this
		// widget's position.
		if(m_nHeight != old_Height || m_nWidth != old_Width || m_nPosX != m_wHeader.PosX() || m_nPosY != m_wHeader.PosY()) {
			m_wHeader.Resize(this.m_nPosX, this.m_nPosY, this.m_nWidth, (int)(3.5f * ERSettings.FONT_SIZE));
		}

		if(!m_Host.handheld)
		{
			// Example: FONT_SIZE 10 gives a 30 px icon; at 200x100 the scale is (0.15, 0.3), and
			// the translate is x = (200-15-100)/100 = 0.85 times ScaleWidth and y =
			// -(100-15-50)/50 = -0.7 times ScaleHeight.
			int iconh = 3 * ERSettings.FONT_SIZE;
			m_wOpen.Resize(m_nPosX + m_nWidth - iconh, m_nPosY + m_nHeight - iconh, iconh, iconh);
			
			Vector3f mod = new Vector3f();
			mod.x = (float)iconh/m_nWidth;
			mod.y = (float)iconh/m_nHeight;
			mod.z = 1.0f;
			m_wOpen.setScale(mod);
			mod = new Vector3f();
			mod.x = ((float)m_nWidth - iconh/2 - m_nWidth/2)/(m_nWidth/2) * renderer.ScaleWidth(m_nWidth);
			mod.y = -((float)m_nHeight - iconh/2 - m_nHeight/2)/(m_nHeight/2) * renderer.ScaleHeight(m_nHeight);
			mod.z = 0.0f;
			m_wOpen.setTranslate(mod);
		}
		
	}
	/**
	 * Every pointer and touch handler returns false, so the thumbnail consumes no input itself.
	 */
	@Override
	protected boolean MouseDown(int x, int y, int button) {
		return false;
	}
	@Override
	protected boolean MouseUp(int x, int y, int button) {
		return false;
	}
	@Override
	protected boolean MouseMove(int x, int y, int button) {
		return false;
	}
	@Override
	protected boolean TouchBegin(ERTouchEvent te) {
		return false;
	}
	@Override
	protected boolean TouchEnd(ERTouchEvent te) {
		return false;
	}
	@Override
	protected boolean TouchMove(ERTouchEvent te, ERTouchEvent pte) {
		return false;
	}
}
