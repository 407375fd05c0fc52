package com.calretro.epvlib.view;

import com.calretro.epvlib.annotation.AnnotationBase;
import com.calretro.epvlib.erbase.ERArray;
import com.calretro.epvlib.erbase.ERDoc;
import com.calretro.epvlib.erbase.ERImage;
import com.calretro.epvlib.erbase.ERSeries;
import com.calretro.epvlib.erbase.ERSettings;
import com.calretro.epvlib.hanging.CKeywordGlobals;
import com.calretro.epvlib.hanging.CKeywordListData;
import com.calretro.epvlib.math.Vector3f;
import com.google.gwt.canvas.dom.client.Context2d;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The root of the view on the page's canvas: the tiles of the current layout, the monitor slots
 * of the window manager, the annotations kept per image, and the overlays drawn over everything
 * (monitor selector, window number, loading). A layout is a grid ([0], [cols, rows]) or a type
 * row ([type], type != 0) followed by one [x, y, w, h] row in percent of the canvas per tile.
 */
public class ERMobileView extends ERWidget
{
	public static int CHARSIZE_SMALL = 12;

	public ERViewApp myApp;
	public boolean handheld;
	public float m_fOrientationAngle = 0.0f;
	public boolean BASE_EMBEDDED = false;
	public boolean EMBEDDED = false;

	protected ERDoc m_Doc;
	private ERArray<ERTileView> m_Tiles = new ERArray<ERTileView>();
	private ERArray<int[]> m_Layout;
	private ERArray<String> m_LayoutDescs;
	private ERTileView m_ActiveTile, m_PressedTile, m_PointerTile;
	// the layout a key image view replaced
	private ERArray<ERTileView> m_SavedTiles;
	private ERArray<int[]> m_SavedLayout;
	private ERArray<String> m_SavedDescs;
	// a GoTo that waits for its study to load
	private String m_sPendingUrl;
	private String m_sPendingKey;

	private ERArray<MyWindow> m_Windows = new ERArray<MyWindow>();
	private MyWindow m_CurrentWindow, m_PickedWindow;
	private boolean m_bMonSelect = false;
	private String m_sMonQuery;
	// monitor selector boxes: x, y, w, h in canvas pixels, channel, slot index (-1 none)
	private ERArray<int[]> m_MonEntries = new ERArray<int[]>();

	private int m_nWindowNumber = -1;
	private boolean m_bLoading = false;
	private ERTouchEvent m_LastTouch;

	// standard (.ima) annotations, per image (the user's are the image's own)
	HashMap<ERImage, ERArray<AnnotationBase>> m_StdAnnotations = new HashMap<ERImage, ERArray<AnnotationBase>>();
	// the image each series shows for the localizer lines, by series UID
	HashMap<String, ERImage> m_Localizers = new HashMap<String, ERImage>();

	public ERMobileView(ERViewApp app, Context2d ctx, ERDoc doc, boolean handheld)
	{
		super(null, null, true, true);
		m_Host = this;
		myApp = app;
		this.handheld = handheld;
		m_Doc = doc;
		SetRenderer(new ERRenderer(ctx));
		doGrid(1, 1);
	}

	public ERViewApp MyApp() { return myApp; }

	/**
	 * A new document: a single series selector, nothing kept of the old images.
	 */
	public void SetDoc(ERDoc doc)
	{
		m_Doc = doc;
		m_StdAnnotations.clear();
		m_Localizers.clear();
		renderer.DropImages();
		Reset();
	}

	public void SetSize(int width, int height)
	{
		Resize(0, 0, width, height);
	}

	/**
	 * Animates and draws the tiles and the overlays; the app calls it every ~40 ms.
	 */
	public void Draw()
	{
		renderer.SetViewport(m_nPosX, m_nPosY, m_nWidth, m_nHeight);
		renderer.Clear(ERSettings.BACKGROUND_COLOR);
		UpdateView(m_Doc);
	}

	//======================================================================
	// layouts

	/**
	 * Lays the tiles out, keeping the existing tiles by position (new ones start as series
	 * selectors), gives each tile its description ("" when descs is short or null) and hangs the
	 * series the descriptions name.
	 */
	public void makeLayout(ERArray<int[]> layout, ERArray<String> descs)
	{
		setLayout(layout, descs);
		makeHangingPairing();
	}

	private void setLayout(ERArray<int[]> layout, ERArray<String> descs)
	{
		m_Layout = new ERArray<int[]>(layout);
		int n = layout.get(0)[0] == 0 ? layout.get(1)[0] * layout.get(1)[1] : layout.size() - 1;
		m_LayoutDescs = new ERArray<String>();
		for (int i = 0; i < n; i++)
			m_LayoutDescs.add(descs != null && i < descs.size() && descs.get(i) != null ? descs.get(i) : "");
		while (m_Tiles.size() > n)
			m_Tiles.remove(m_Tiles.size() - 1);
		while (m_Tiles.size() < n) {
			ERTileView t = new ERTileView(this, this, true, true);
			t.SetRenderer(renderer);
			m_Tiles.add(t);
		}
		children.clear();
		children.addAll(m_Tiles);
		if (!m_Tiles.contains(m_ActiveTile))
			m_ActiveTile = m_Tiles.get(0);
		ResizeChildren();
	}

	public ERArray<int[]> getLayout() { return m_Layout; }

	public ERArray<String> getLayoutDescs() { return m_LayoutDescs; }

	ERArray<ERTileView> getTiles() { return m_Tiles; }

	public void doGrid(int cols, int rows)
	{
		ERArray<int[]> l = new ERArray<int[]>();
		l.add(new int[] { 0 });
		l.add(new int[] { cols, rows });
		makeLayout(l, null);
	}

	/**
	 * A layout in either form, without descriptions.
	 */
	public void doGridVersion2(ERArray<int[]> layout)
	{
		makeLayout(layout, null);
	}

	/**
	 * The rect {x, y, w, h} of tile i in canvas pixels.
	 */
	int[] TileRect(int i)
	{
		int x0, y0, x1, y1;
		if (m_Layout.get(0)[0] == 0) {
			int cols = m_Layout.get(1)[0], rows = m_Layout.get(1)[1];
			x0 = (i % cols) * m_nWidth / cols;
			y0 = (i / cols) * m_nHeight / rows;
			x1 = (i % cols + 1) * m_nWidth / cols;
			y1 = (i / cols + 1) * m_nHeight / rows;
		} else {
			int[] r = m_Layout.get(i + 1);
			x0 = r[0] * m_nWidth / 100;
			y0 = r[1] * m_nHeight / 100;
			x1 = (r[0] + r[2]) * m_nWidth / 100;
			y1 = (r[1] + r[3]) * m_nHeight / 100;
		}
		return new int[] { m_nPosX + x0, m_nPosY + y0, x1 - x0, y1 - y0 };
	}

	@Override
	protected void ResizeChildren()
	{
		for (int i = 0; i < m_Tiles.size(); i++) {
			int[] r = TileRect(i);
			m_Tiles.get(i).Resize(r[0], r[1], r[2], r[3]);
		}
		if (m_bMonSelect)
			redoMonitorSelector();
	}

	/**
	 * Back to a single tile showing the series selector.
	 */
	public void Reset()
	{
		m_SavedLayout = null;
		m_Tiles.clear();
		doGrid(1, 1);
	}

	/**
	 * The active tile shows the series selector.
	 */
	public void SeriesSelectorView()
	{
		m_ActiveTile.SetSelector();
	}

	/**
	 * Puts into each tile whose description names a hanging keyword list the first series whose
	 * description matches one of its keywords.
	 */
	public void makeHangingPairing()
	{
		HashMap<String, CKeywordListData> lists = new HashMap<String, CKeywordListData>();
		if (!myApp.GetKeywordLists(null, new CKeywordGlobals(), lists))
			return;
		for (int i = 0; i < m_Tiles.size(); i++) {
			CKeywordListData list = lists.get(m_LayoutDescs.get(i));
			if (list == null)
				continue;
			ERSeries s = FindSeries(list);
			if (s != null)
				m_Tiles.get(i).SetImage(s.GetImage(0));
		}
	}

	private ERSeries FindSeries(CKeywordListData list)
	{
		for (int i = 0; i < m_Doc.NumStudies(); i++)
			for (int s = 0; s < m_Doc.GetStudy(i).NumSeries(); s++) {
				ERSeries series = m_Doc.GetStudy(i).GetSeries(s);
				if (series.NumImages() > 0 && list.matches(series.GetSeriesDescription()))
					return series;
			}
		return null;
	}

	//======================================================================
	// going to series and images

	/**
	 * A page query: cKeyImage=ID shows the key image, cSeriesID=UID [&cImageID=index or ID]
	 * shows the series in the active tile. Kept until the study loads when it is not there yet.
	 */
	public void GoTo(String url)
	{
		if (Param(url, "cKeyImage") != null)
			GoToKeyImage(Param(url, "cKeyImage"));
		else if (!Show(m_ActiveTile, Param(url, "cSeriesID"), Param(url, "cImageID")))
			m_sPendingUrl = url;
	}

	public void GoTo(String studyID, String seriesUID, String imageID)
	{
		if (seriesUID == null && studyID != null && m_Doc.FindStudy(studyID) != -1)
			seriesUID = m_Doc.GetStudy(m_Doc.FindStudy(studyID)).GetSeries(0).GetSeriesUID();
		if (!Show(m_ActiveTile, seriesUID, imageID) && seriesUID != null)
			m_sPendingUrl = "cSeriesID=" + seriesUID + (imageID != null ? "&cImageID=" + imageID : "");
	}

	/**
	 * "|window|tile|query": shows the query's series (as in GoTo) in tile (0-based) of the
	 * current layout, which stays as it is; the window number is for the window manager.
	 */
	public void GoToInLayout(String url)
	{
		String[] f = url.split("\\|", 4);
		int tile = Integer.parseInt(f[2]);
		if (tile >= m_Tiles.size())
			tile = 0;
		if (!Show(m_Tiles.get(tile), Param(f[3], "cSeriesID"), Param(f[3], "cImageID")))
			m_sPendingUrl = url;
	}

	/**
	 * Shows the key image alone, remembering the layout for restoreLayout.
	 */
	public void GoToKeyImage(String imageID)
	{
		ERImage image = m_Doc.FindImage(imageID);
		m_sPendingKey = image == null ? imageID : null;
		if (image == null)
			return;
		if (m_SavedLayout == null) {
			m_SavedLayout = m_Layout;
			m_SavedDescs = m_LayoutDescs;
			m_SavedTiles = new ERArray<ERTileView>(m_Tiles);
		}
		m_Tiles = new ERArray<ERTileView>();
		doGrid(1, 1);
		m_Tiles.get(0).SetImage(image);
	}

	/**
	 * Back to the layout (and tiles) a key image view replaced.
	 */
	public void restoreLayout()
	{
		if (m_SavedLayout == null)
			return;
		m_Tiles = m_SavedTiles;
		setLayout(m_SavedLayout, m_SavedDescs);
		m_SavedLayout = null;
	}

	private boolean Show(ERTileView tile, String seriesUID, String imageID)
	{
		ERSeries series = seriesUID == null ? null : m_Doc.FindSeries(seriesUID);
		if (series == null || series.NumImages() == 0)
			return false;
		int n = -1;
		for (int i = 0; imageID != null && n < 0 && i < series.NumImages(); i++)
			if (series.GetImage(i).GetImageID().equals(imageID))
				n = i;
		if (n < 0 && imageID != null && imageID.matches("\\d{1,9}"))
			n = Integer.parseInt(imageID);
		if (n < 0 || n >= series.NumImages())
			n = 0;
		tile.SetImage(series.GetImage(n));
		return true;
	}

	static String Param(String query, String name)
	{
		String[] p = query.substring(query.indexOf('?') + 1).split("&");
		for (int i = 0; i < p.length; i++)
			if (p[i].startsWith(name + "="))
				return p[i].substring(name.length() + 1);
		return null;
	}

	/**
	 * After a study's descriptor loaded: the series selectors are rebuilt, and a GoTo or key
	 * image waiting for it is shown.
	 */
	public void StudyAdded(int studyIndex)
	{
		for (int i = 0; i < m_Tiles.size(); i++)
			m_Tiles.get(i).m_bSelectorDirty = true;
		if (m_sPendingKey != null)
			GoToKeyImage(m_sPendingKey);
		String url = m_sPendingUrl;
		m_sPendingUrl = null;
		if (url != null && url.startsWith("|"))
			GoToInLayout(url);
		else if (url != null)
			GoTo(url);
		makeHangingPairing();
	}

	/**
	 * The study is leaving the document: tiles showing it go back to the series selector.
	 */
	public void dropStudy(String studyID)
	{
		for (int i = 0; i < m_Tiles.size(); i++) {
			ERTileView t = m_Tiles.get(i);
			t.m_bSelectorDirty = true;
			if (t.m_pImage != null && t.m_pImage.GetParentSeries().GetParentStudy().GetStudyID().equals(studyID))
				t.SetSelector();
		}
		renderer.DropImages();
	}

	public void SettingsChanged()
	{
		for (int i = 0; i < m_Tiles.size(); i++)
			m_Tiles.get(i).SettingsChanged();
	}

	public void Loading(boolean loading)
	{
		m_bLoading = loading;
	}

	//======================================================================
	// annotations

	ERArray<AnnotationBase> GetAnnotations(ERImage image)
	{
		return image.m_Annotations;
	}

	/**
	 * The app's answer to ChannelControl(7, 0, image): the image's .ima lines.
	 */
	public void StandardAnnotationsLoaded(ERImage image, ArrayList<String> lines)
	{
		ERTileView tile = m_ActiveTile;
		for (int i = m_Tiles.size() - 1; i >= 0; i--)
			if (m_Tiles.get(i).getImage() == image)
				tile = m_Tiles.get(i);
		ERArray<AnnotationBase> list = new ERArray<AnnotationBase>();
		for (int i = 0; i < lines.size(); i++) {
			AnnotationBase a = AnnotationBase.FromIma(this, tile, image, lines.get(i));
			if (a != null)
				list.add(a);
		}
		m_StdAnnotations.put(image, list);
	}

	/**
	 * An annotation another window shared (ChannelControl 6).
	 */
	public void addAnnotationIE(Object o)
	{
		AnnotationBase a = (AnnotationBase)o;
		ERImage image = m_Doc.FindImage(a.image.GetImageID());
		if (image != null && !GetAnnotations(image).contains(a))
			GetAnnotations(image).add(a);
	}

	//======================================================================
	// linking and localizers

	/**
	 * Linked tiles (linking on) move to the image of their series nearest to the slice position
	 * of the tile's image, when their images are parallel to it. type: 0 linking switched on,
	 * 1 the tile scrolled. forwarded: only apply here.
	 */
	public void preformLink(ERTileView tile, int type, boolean forwarded)
	{
		if (!forwarded)
			myApp.ChannelControl(3, type, tile);
		if (!tile.Linking() || tile.getImage() == null)
			return;
		for (int i = 0; i < m_Tiles.size(); i++)
			if (m_Tiles.get(i) != tile && m_Tiles.get(i).Linking())
				m_Tiles.get(i).FollowSlice(tile.getImage());
	}

	/**
	 * The tile's image changed. The tiles here draw the lines of each other's images anyway;
	 * a tile of another window (forwarded) is kept by its series until it changes again.
	 */
	public void CheckForLocalizer(ERTileView tile, boolean forwarded)
	{
		if (!forwarded)
			myApp.ChannelControl(4, 0, tile);
		else if (!m_Tiles.contains(tile) && tile.getImage() != null)
			m_Localizers.put(tile.getImage().GetParentSeries().GetSeriesUID(), tile.getImage());
	}

	/**
	 * Whether another series' image, shown here (or, unless forwarded, in another window),
	 * crosses the tile's image, so that the tile shows a localizer line.
	 */
	public boolean isOtherLocalizer(ERTileView tile, boolean forwarded)
	{
		ERArray<ERImage> sources = LocalizerSources();
		for (int i = 0; i < sources.size(); i++)
			if (tile.LocalizerLine(sources.get(i)) != null)
				return true;
		return !forwarded && Boolean.TRUE.equals(myApp.ChannelControl(5, 0, tile));
	}

	/**
	 * The images whose planes give localizer lines: the tiles' own and other windows'.
	 */
	ERArray<ERImage> LocalizerSources()
	{
		ERArray<ERImage> ret = new ERArray<ERImage>(new ArrayList<ERImage>(m_Localizers.values()));
		for (int i = 0; i < m_Tiles.size(); i++)
			if (m_Tiles.get(i).getImage() != null)
				ret.add(m_Tiles.get(i).getImage());
		return ret;
	}

	//======================================================================
	// monitor slots

	/**
	 * Adds a monitor slot; false when a slot with that origin is already held.
	 */
	public boolean addWindow(int sx, int sy, int px, int py)
	{
		if (FindWindow(px, py) != null)
			return false;
		m_Windows.add(new MyWindow(sx, sy, px, py));
		return true;
	}

	private MyWindow FindWindow(int px, int py)
	{
		for (int i = 0; i < m_Windows.size(); i++)
			if (m_Windows.get(i).px == px && m_Windows.get(i).py == py)
				return m_Windows.get(i);
		return null;
	}

	/**
	 * This window's place (added when not held). A child may still open there, so that a single
	 * monitor that this window fills can take one.
	 */
	public void setCurrentWindow(int sx, int sy, int px, int py)
	{
		addWindow(sx, sy, px, py);
		m_CurrentWindow = FindWindow(px, py);
	}

	public MyWindow getCurrentWindow() { return m_CurrentWindow; }

	public ERArray<MyWindow> getWindowsArray() { return m_Windows; }

	/**
	 * A slot that can take a new child: the one last picked in the monitor selector when still
	 * free, else the first free one other than this window's, else this window's; null when none.
	 */
	public MyWindow getFreeWindow()
	{
		if (m_PickedWindow != null && m_PickedWindow.free && m_Windows.contains(m_PickedWindow))
			return m_PickedWindow;
		for (int i = 0; i < m_Windows.size(); i++)
			if (m_Windows.get(i).free && !m_Windows.get(i).forbidden && m_Windows.get(i) != m_CurrentWindow)
				return m_Windows.get(i);
		return m_CurrentWindow != null && m_CurrentWindow.free && !m_CurrentWindow.forbidden ? m_CurrentWindow : null;
	}

	/**
	 * The child with this number closed: its slot is free again.
	 */
	public void freeWindow(int index)
	{
		for (int i = 0; i < m_Windows.size(); i++)
			if (m_Windows.get(i).index == index) {
				m_Windows.get(i).index = -1;
				m_Windows.get(i).free = true;
			}
	}

	public void clearWindows()
	{
		m_Windows.clear();
		m_CurrentWindow = null;
		m_PickedWindow = null;
	}

	/**
	 * A widget asked (msg 2, params the query) where to open a series: shows the monitor
	 * selector.
	 */
	@Override
	public void ProcessMessage(int msg, Vector3f pos, String params)
	{
		if (msg != 2)
			return;
		m_sMonQuery = params;
		m_bMonSelect = true;
		redoMonitorSelector();
	}

	public boolean MonSelect() { return m_bMonSelect; }

	/**
	 * Rebuilds the selector's boxes from the monitor slots, scaled into the middle of the
	 * canvas: this window's monitor (channel 0), a monitor with a child (its number) or a free
	 * one (-1, a new child there). Without slots: this window and a new window side by side.
	 */
	public void redoMonitorSelector()
	{
		m_MonEntries.clear();
		if (!m_bMonSelect)
			return;
		ERArray<MyWindow> slots = new ERArray<MyWindow>();
		for (int i = 0; i < m_Windows.size(); i++)
			if (!m_Windows.get(i).forbidden)
				slots.add(m_Windows.get(i));
		if (slots.isEmpty()) {
			slots.add(new MyWindow(1, 1, 0, 0));
			slots.add(new MyWindow(1, 1, 1, 0));
			slots.get(0).free = false;
		}
		int minx = Integer.MAX_VALUE, miny = Integer.MAX_VALUE, maxx = Integer.MIN_VALUE, maxy = Integer.MIN_VALUE;
		for (int i = 0; i < slots.size(); i++) {
			MyWindow w = slots.get(i);
			minx = Math.min(minx, w.px);
			miny = Math.min(miny, w.py);
			maxx = Math.max(maxx, w.px + w.sx);
			maxy = Math.max(maxy, w.py + w.sy);
		}
		float s = Math.min(0.8f * m_nWidth / (maxx - minx), 0.5f * m_nHeight / (maxy - miny));
		int ox = m_nPosX + (m_nWidth - (int)(s * (maxx - minx))) / 2;
		int oy = m_nPosY + (m_nHeight - (int)(s * (maxy - miny))) / 2;
		for (int i = 0; i < slots.size(); i++) {
			MyWindow w = slots.get(i);
			int channel = w == m_CurrentWindow || (m_CurrentWindow == null && !w.free) ? 0 : w.index != -1 ? w.index : -1;
			m_MonEntries.add(new int[] { ox + (int)(s * (w.px - minx)) + 2, oy + (int)(s * (w.py - miny)) + 2,
					(int)(s * w.sx) - 4, (int)(s * w.sy) - 4, channel, m_Windows.indexOf(w) });
		}
	}

	/**
	 * A press while the selector shows: a box sends the query to its window, anywhere else
	 * closes the selector.
	 */
	private void MonitorSelected(int x, int y)
	{
		m_bMonSelect = false;
		for (int i = 0; i < m_MonEntries.size(); i++) {
			int[] e = m_MonEntries.get(i);
			if (x >= e[0] && y >= e[1] && x < e[0] + e[2] && y < e[1] + e[3]) {
				if (e[4] == -1 && e[5] != -1)
					m_PickedWindow = m_Windows.get(e[5]);
				myApp.AppControl(8, e[4], m_sMonQuery);
			}
		}
		m_MonEntries.clear();
	}

	/**
	 * Shows the window number big over the canvas; -1 hides it.
	 */
	public void toggleWindowNumber(int num, boolean forwarded)
	{
		m_nWindowNumber = num;
	}

	//======================================================================
	// drawing the overlays

	/**
	 * The tile under the pointer is drawn last: an annotation shown in several tiles then keeps
	 * that tile's projection for the input that follows.
	 */
	@Override
	protected void UpdateViewChildren(ERDoc doc)
	{
		for (int i = 0; i < m_Tiles.size(); i++)
			if (m_Tiles.get(i) != m_PointerTile)
				m_Tiles.get(i).UpdateView(doc);
		if (m_Tiles.contains(m_PointerTile))
			m_PointerTile.UpdateView(doc);
		if (m_bMonSelect) {
			DrawRect(m_nPosX, m_nPosY, m_nWidth, m_nHeight, ERSettings.BACKGROUND_COLOR, 0.7f);
			for (int i = 0; i < m_MonEntries.size(); i++) {
				int[] e = m_MonEntries.get(i);
				DrawRect(e[0], e[1], e[2], e[3], e[4] == -1 ? ERSettings.MENU_COLOR : ERSettings.MENU_COLOR_DARKER(), 0.99f);
				DrawText(e[4] == 0 ? "this window" : e[4] == -1 ? "new window" : "window " + (e[4] + 1), e[0] + e[2] / 2, e[1] + e[3] / 2, 1);
			}
		}
		if (m_nWindowNumber > 0)
			DrawText("" + m_nWindowNumber, m_nPosX + m_nWidth / 2, m_nPosY + m_nHeight / 2, 8);
		if (m_bLoading)
			DrawText("Loading...", m_nPosX + m_nWidth / 2, m_nPosY + m_nHeight / 2, 2);
	}

	private void DrawRect(int x, int y, int w, int h, Vector3f color, float alpha)
	{
		renderer.SetViewport(x, y, w, h);
		renderer.RenderSolidRect(color, alpha);
	}

	/**
	 * Text centred at (x, y), size times FONT_SIZE pixels high.
	 */
	private void DrawText(String text, int x, int y, float size)
	{
		renderer.SetViewport(m_nPosX, m_nPosY, m_nWidth, m_nHeight);
		Vector3f pos = new Vector3f(2.0f * (x - m_nPosX) / m_nWidth - 1, 1 - 2.0f * (y - m_nPosY) / m_nHeight, 0);
		renderer.RenderText(text, Anchor.MC, 2 * size * ERSettings.FONT_SIZE / m_nHeight, -2, pos, null, null,
				ERSettings.TEXT_COLOR, 0.99f);
	}

	//======================================================================
	// input (canvas pixels)

	public boolean HandleMouseDown(int x, int y, int button)
	{
		if (m_bMonSelect) {
			MonitorSelected(x, y);
			return true;
		}
		m_PressedTile = m_PointerTile = TileAt(x, y);
		if (m_PressedTile != null)
			m_ActiveTile = m_PressedTile;
		return OnMouseDown(x, y, button);
	}

	public boolean HandleMouseUp(int x, int y, int button)
	{
		ERTileView t = m_PressedTile;
		m_PressedTile = null;
		boolean ret = OnMouseUp(x, y, button);
		// a drag that left its tile still ends there
		if (t != null && !t.Contains(x, y))
			t.MouseUp(x, y, button);
		return ret;
	}

	public boolean HandleMouseMove(int x, int y, int button)
	{
		if (m_PressedTile != null && !m_PressedTile.Contains(x, y))
			return m_PressedTile.MouseMove(x, y, button);
		if (m_PressedTile == null)
			m_PointerTile = TileAt(x, y);
		return OnMouseMove(x, y, button);
	}

	public boolean HandleMouseWheel(int x, int y, int delta)
	{
		ERTileView t = TileAt(x, y);
		if (t != null && delta != 0)
			t.Scroll(delta > 0 ? 1 : -1);
		return t != null;
	}

	public boolean HandleTouchBegin(ERTouchEvent te)
	{
		m_LastTouch = te;
		return HandleMouseDown((int)te.x[0], (int)te.y[0], 1);
	}

	public boolean HandleTouchMove(ERTouchEvent te)
	{
		m_LastTouch = te;
		return HandleMouseMove((int)te.x[0], (int)te.y[0], 1);
	}

	public boolean HandleTouchEnd(ERTouchEvent te)
	{
		if (te.x.length == 0)
			te = m_LastTouch;
		return te != null && HandleMouseUp((int)te.x[0], (int)te.y[0], 1);
	}

	private ERTileView TileAt(int x, int y)
	{
		for (int i = 0; i < m_Tiles.size(); i++)
			if (m_Tiles.get(i).Contains(x, y))
				return m_Tiles.get(i);
		return null;
	}
}
