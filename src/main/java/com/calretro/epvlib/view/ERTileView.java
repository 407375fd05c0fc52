package com.calretro.epvlib.view;

import com.calretro.epvlib.annotation.AnnotationBase;
import com.calretro.epvlib.annotation.AnnotationText;
import com.calretro.epvlib.erbase.ERArray;
import com.calretro.epvlib.erbase.ERDoc;
import com.calretro.epvlib.erbase.ERImage;
import com.calretro.epvlib.erbase.ERSeries;
import com.calretro.epvlib.erbase.ERSettings;
import com.calretro.epvlib.math.Matrix4x4f;
import com.calretro.epvlib.math.Vector3f;

/**
 * A tile of the layout: one image under its series header band (seriesHeaderHeight pixels on
 * top), with the image's annotations and the localizer lines of the other tiles' images; or,
 * without an image, the series selector, one ERThumbnail per series of the document.
 */
public class ERTileView extends ERWidget
{
	public static String dbg = "";

	public ERImage m_pImage = null;
	public int seriesHeaderHeight = (int)(3.5f * ERSettings.FONT_SIZE);
	public boolean show_annotations = ERSettings.SHOW_ANNOTATIONS;
	public Matrix4x4f m_OrientationTransform = new Matrix4x4f();
	boolean m_bSelectorDirty = true;

	private ERSeriesHeader m_wHeader;
	private ERArray<ERThumbnail> m_Thumbnails = new ERArray<ERThumbnail>();
	private boolean m_bLinking = ERSettings.DEFAULT_LINKING;
	private ERCamera m_Camera;
	// the image area below the header: x, y, w, h in canvas pixels
	private int m_nImgX, m_nImgY, m_nImgW, m_nImgH;
	// 0: no annotation to create; else the type the next drag creates (1 ruler, 2 area, 3 arrow, 4 text)
	private int m_nAnnotationMode = 0;
	private AnnotationBase m_Creating, m_Selected;
	private boolean m_bDrag = false, m_bEditing = false;
	private int m_nDragY;

	public ERTileView(ERMobileView host, ERWidget parent, boolean active, boolean visible)
	{
		super(host, parent, active, visible);
		SetSelector();
	}

	@Override
	protected void makeChildren()
	{
		m_wHeader = new ERSeriesHeader(m_Host, this, true, true);
	}

	/** The header is a child only while there is an image. */
	@Override
	protected void SetRendererChildren()
	{
		super.SetRendererChildren();
		m_wHeader.SetRenderer(renderer);
	}

	public ERImage getImage() { return m_pImage; }

	public ERCamera GetCamera() { return m_Camera; }

	public Matrix4x4f getOrientationTransform() { return m_OrientationTransform; }

	public float getGlobalAlpha() { return 1.0f; }

	public boolean Linking() { return m_bLinking; }

	/**
	 * Toggles linking; when it goes on, the linked tiles follow this one at once.
	 */
	public void SetLinking()
	{
		m_bLinking = !m_bLinking;
		m_Host.preformLink(this, 0, false);
	}

	/**
	 * Index of the image's study in the document (0 without an image).
	 */
	public int getStudyIndex()
	{
		if (m_pImage == null)
			return 0;
		return Math.max(0, m_Host.m_Doc.FindStudy(m_pImage.GetParentSeries().GetParentStudy().GetStudyID()));
	}

	/**
	 * The next drag on the image creates an annotation of this type (1 ruler, 2 area, 3 arrow,
	 * 4 text); 0 none.
	 */
	public void annotationMode(int type)
	{
		m_nAnnotationMode = type;
	}

	//======================================================================
	// what the tile shows

	/**
	 * Shows the image (its series scrolls in this tile) and asks for its download.
	 */
	public void SetImage(ERImage image)
	{
		if (image == m_pImage && children.contains(m_wHeader))
			return;
		m_pImage = image;
		Select(null);
		m_Creating = null;
		children.clear();
		children.add(m_wHeader);
		ResizeImage();
		ERSeries series = image.GetParentSeries();
		m_Host.m_Doc.ImageViewPriorities(getStudyIndex(), series.nOrdinal, image.nOrdinal);
		m_Host.CheckForLocalizer(this, false);
	}

	/**
	 * Shows the series selector.
	 */
	public void SetSelector()
	{
		m_pImage = null;
		Select(null);
		m_Creating = null;
		m_bSelectorDirty = true;
		children.clear();
	}

	/**
	 * Moves d images through the series, and the linked tiles with it.
	 */
	public void Scroll(int d)
	{
		if (m_pImage == null)
			return;
		ERSeries s = m_pImage.GetParentSeries();
		int n = Math.max(0, Math.min(s.NumImages() - 1, m_pImage.nOrdinal + d));
		if (n == m_pImage.nOrdinal)
			return;
		SetImage(s.GetImage(n));
		m_Host.preformLink(this, 1, false);
	}

	/**
	 * Moves to the image of this tile's series nearest to the slice position of src, when the
	 * images are parallel to it.
	 */
	void FollowSlice(ERImage src)
	{
		if (m_pImage == null)
			return;
		Vector3f n = src.GetRowDir().crs(src.GetColDir());
		if (Math.abs(m_pImage.GetRowDir().crs(m_pImage.GetColDir()).dot(n)) < 0.9f)
			return;
		ERSeries s = m_pImage.GetParentSeries();
		ERImage best = m_pImage;
		for (int i = 0; i < s.NumImages(); i++)
			if (Math.abs(s.GetImage(i).GetPosition().sub(src.GetPosition()).dot(n))
					< Math.abs(best.GetPosition().sub(src.GetPosition()).dot(n)))
				best = s.GetImage(i);
		SetImage(best);
	}

	/**
	 * The line, in this tile's projected units, where the plane of another series' image crosses
	 * this tile's image; null when they do not cross (or are the same series).
	 */
	float[] LocalizerLine(ERImage src)
	{
		if (m_pImage == null || src.GetParentSeries().GetSeriesUID().equals(m_pImage.GetParentSeries().GetSeriesUID()))
			return null;
		// the plane is a + b*u + c*v = 0 in this image's voxels (u right, v down, from the corner;
		// the image position is the first voxel's centre), cut by the image's edges
		Vector3f n = src.GetRowDir().crs(src.GetColDir());
		float sx = m_pImage.GetSpacingX(), sy = m_pImage.GetSpacingY();
		float b = sx * m_pImage.GetRowDir().dot(n), c = sy * m_pImage.GetColDir().dot(n);
		float a = m_pImage.GetPosition().sub(src.GetPosition()).dot(n) - (b + c) / 2;
		int w = m_pImage.GetWidth(), h = m_pImage.GetHeight();
		ERArray<Vector3f> pts = new ERArray<Vector3f>();
		for (int e = 0; e <= 1; e++) {
			float v = -(a + b * e * w) / c, u = -(a + c * e * h) / b;
			if (v >= 0 && v <= h)
				pts.add(new Vector3f(e * w * sx, v * sy, 0));
			if (u >= 0 && u <= w)
				pts.add(new Vector3f(u * sx, e * h * sy, 0));
		}
		if (pts.size() < 2)
			return null;
		Matrix4x4f w2p = m_Camera.GetWorldToProjected(m_OrientationTransform);
		Vector3f p0 = w2p.tra_h(pts.get(0)), p1 = w2p.tra_h(pts.get(1));
		return new float[] { p0.x, p0.y, p1.x, p1.y };
	}

	/**
	 * Takes the settings' window opening and the default annotation and linking states.
	 */
	public void SettingsChanged()
	{
		show_annotations = ERSettings.SHOW_ANNOTATIONS;
		m_bLinking = ERSettings.DEFAULT_LINKING;
		// the header places its buttons in its own viewport, as when it is resized
		renderer.SetViewport(m_nPosX, m_nPosY, m_nWidth, Math.max(1, m_wHeader.Height()));
		m_wHeader.windowOpenChange(ERSettings.ENABLE_WINDOW_OPEN);
		m_wHeader.showAnnotations();
		m_bSelectorDirty = true;
	}

	/**
	 * One thumbnail per series of the document, in a grid filling the tile.
	 */
	private void BuildSelector()
	{
		m_bSelectorDirty = false;
		children.clear();
		m_Thumbnails.clear();
		ERDoc doc = m_Host.m_Doc;
		for (int i = 0; doc != null && i < doc.NumStudies(); i++) {
			for (int s = 0; s < doc.GetStudy(i).NumSeries(); s++)
				if (doc.GetStudy(i).GetSeries(s).NumImages() > 0) {
					ERThumbnail t = new ERThumbnail(m_Host, this, true, true, doc.GetStudy(i).GetSeries(s).GetImage(0), true);
					t.SetRenderer(renderer);
					m_Thumbnails.add(t);
					children.add(t);
				}
			doc.SelectorViewPriorities(i, 0, doc.GetStudy(i).NumSeries() - 1);
		}
		ResizeThumbnails();
	}

	//======================================================================
	// layout

	@Override
	protected void ResizeSelf()
	{
		ResizeImage();
	}

	private void ResizeImage()
	{
		int hh = m_pImage == null ? 0 : Math.min(seriesHeaderHeight, m_nHeight);
		m_nImgX = m_nPosX;
		m_nImgY = m_nPosY + hh;
		m_nImgW = m_nWidth;
		m_nImgH = m_nHeight - hh;
		Matrix4x4f mOrient = new Matrix4x4f();
		m_Camera = new ERCamera(m_nImgX, m_nImgY, m_nImgW, m_nImgH, new Vector3f(0.0f, 0.0f, -100.0f), mOrient, false,
				(float)m_nImgH / Math.max(1, m_nImgW), 512.0f);
		m_Camera.LookAtSlice(m_pImage, false);
		m_Camera.SetWindowLevelForImage(m_pImage, false);
		m_Camera.SetFit(0, false, 0, 0);
		if (m_pImage != null) {
			renderer.SetViewport(m_nPosX, m_nPosY, m_nWidth, hh);
			m_wHeader.Resize(m_nPosX, m_nPosY, m_nWidth, hh);
		}
	}

	@Override
	protected void ResizeChildren()
	{
		ResizeThumbnails();
	}

	/**
	 * Thumbnails in a grid of near-square cells, placed in the tile's projected square.
	 */
	private void ResizeThumbnails()
	{
		int n = m_Thumbnails.size();
		if (n == 0)
			return;
		renderer.SetViewport(m_nPosX, m_nPosY, m_nWidth, m_nHeight);
		int cols = (int)Math.ceil(Math.sqrt(n * (float)m_nWidth / Math.max(1, m_nHeight)));
		cols = Math.max(1, Math.min(n, cols));
		int rows = (n + cols - 1) / cols;
		int cw = m_nWidth / cols, ch = m_nHeight / rows, gap = 4;
		for (int i = 0; i < n; i++) {
			ERThumbnail t = m_Thumbnails.get(i);
			int x = (i % cols) * cw + gap, y = (i / cols) * ch + gap, w = cw - 2 * gap, h = ch - 2 * gap;
			t.setScale(new Vector3f((float)w / m_nWidth, (float)h / m_nHeight, 1.0f));
			t.setTranslate(new Vector3f((x + w / 2.0f) * 2 / m_nWidth - 1, 1 - (y + h / 2.0f) * 2 / m_nHeight, 0.0f));
			t.Resize(m_nPosX + x, m_nPosY + y, w, h);
		}
	}

	//======================================================================
	// drawing

	@Override
	protected void UpdateViewSelf(ERDoc doc)
	{
		if (m_pImage == null) {
			if (m_bSelectorDirty)
				BuildSelector();
			return;
		}
		renderer.SetViewport(m_nImgX, m_nImgY, m_nImgW, m_nImgH);
		m_Camera.LookAtSlice(m_pImage, true);
		renderer.RenderImage(m_pImage, m_Camera, m_OrientationTransform, getGlobalAlpha());
		ERArray<ERImage> sources = m_Host.LocalizerSources();
		for (int i = 0; i < sources.size(); i++) {
			float[] line = LocalizerLine(sources.get(i));
			if (line != null)
				renderer.RenderLine(line, 1, ERSettings.IMAGE_OVERLAYS_COLOR, 0.8f);
		}
		if (show_annotations && !m_Host.m_StdAnnotations.containsKey(m_pImage)) {
			m_Host.m_StdAnnotations.put(m_pImage, new ERArray<AnnotationBase>());
			m_Host.myApp.ChannelControl(7, 0, m_pImage);
		}
		ERArray<AnnotationBase> list = Annotations();
		for (int i = 0; i < list.size(); i++)
			list.get(i).Draw(this);
		if (m_Creating != null)
			m_Creating.CreateDraw();
		renderer.SetViewport(m_nPosX, m_nPosY, m_nWidth, m_nHeight);
		renderer.RenderLine(ERRendererGlobals.borderCoords, 1, ERSettings.MENU_COLOR, 0.99f);
	}

	/**
	 * The annotations shown on the image: the user's, then the standard ones while shown.
	 */
	private ERArray<AnnotationBase> Annotations()
	{
		ERArray<AnnotationBase> list = new ERArray<AnnotationBase>(m_Host.GetAnnotations(m_pImage));
		if (show_annotations && m_Host.m_StdAnnotations.get(m_pImage) != null)
			list.addAll(m_Host.m_StdAnnotations.get(m_pImage));
		return list;
	}

	/**
	 * Makes this tile the editor of the annotation (null: of none).
	 */
	private void Select(AnnotationBase a)
	{
		if (m_Selected != null && m_Selected.editor == this)
			m_Selected.editor = null;
		m_Selected = a;
		if (a != null)
			a.editor = this;
	}

	@Override
	protected void UpdateViewChildren(ERDoc doc)
	{
		if (m_pImage != null)
			renderer.SetViewport(m_nPosX, m_nPosY, m_nWidth, Math.min(seriesHeaderHeight, m_nHeight));
		else
			renderer.SetViewport(m_nPosX, m_nPosY, m_nWidth, m_nHeight);
		super.UpdateViewChildren(doc);
	}

	//======================================================================
	// input

	/**
	 * On the selector a press picks a series. On the image it starts, in this order: the
	 * annotation chosen in the menu, the deletion of the selected annotation (its delete handle),
	 * the edit of the annotation under the pointer, or a drag that scrolls the series.
	 */
	@Override
	protected boolean MouseDown(int x, int y, int button)
	{
		if (m_pImage == null) {
			for (int i = 0; i < m_Thumbnails.size(); i++)
				if (m_Thumbnails.get(i).Contains(x, y)) {
					SetImage(m_Thumbnails.get(i).GetImage());
					return true;
				}
			return false;
		}
		if (y < m_nImgY)
			return false;
		if (m_nAnnotationMode != 0) {
			Select(null);
			m_Creating = AnnotationBase.Create(m_nAnnotationMode, m_Host, this);
			m_nAnnotationMode = 0;
			if (m_Creating != null)
				m_Creating.MouseDown(x, y);
			return true;
		}
		if (m_Selected != null && m_Selected.IsOnDelete(x, y)) {
			m_Host.GetAnnotations(m_pImage).remove(m_Selected);
			if (m_Host.m_StdAnnotations.get(m_pImage) != null)
				m_Host.m_StdAnnotations.get(m_pImage).remove(m_Selected);
			Select(null);
			return true;
		}
		ERArray<AnnotationBase> list = Annotations();
		for (int i = list.size() - 1; i >= 0; i--)
			if (list.get(i).isThisYours(x, y, this) != -1) {
				Select(list.get(i));
				m_bEditing = true;
				m_Selected.OnMouseDown(x, y, button);
				return true;
			}
		Select(null);
		m_bDrag = true;
		m_nDragY = y;
		return true;
	}

	@Override
	protected boolean MouseMove(int x, int y, int button)
	{
		if (m_Creating != null)
			m_Creating.CreateMove(x, y);
		else if (m_bEditing)
			m_Selected.OnMouseMove(x, y, button);
		else if (m_bDrag && Math.abs(y - m_nDragY) >= 8) {
			Scroll((y - m_nDragY) / 8);
			m_nDragY += (y - m_nDragY) / 8 * 8;
		}
		return m_pImage != null;
	}

	/**
	 * Ends a drag; a finished annotation stays with its image (and goes to the other windows).
	 */
	@Override
	protected boolean MouseUp(int x, int y, int button)
	{
		if (m_Creating != null && m_Creating.CreateEnd()) {
			if (m_Creating instanceof AnnotationText)
				m_Creating.label = "Text";
			m_Host.GetAnnotations(m_pImage).add(m_Creating);
			m_Host.myApp.ChannelControl(6, 0, m_Creating);
		} else if (m_bEditing)
			m_Selected.OnMouseUp(x, y, button);
		m_Creating = null;
		m_bEditing = false;
		m_bDrag = false;
		return m_pImage != null;
	}
}
