package com.calretro.epvweb.client;

import com.calretro.epvlib.erbase.ERArray;
import com.calretro.epvlib.erbase.ERImage;
import com.calretro.epvlib.erbase.ERScheduler;
import com.calretro.epvlib.erbase.ERSettings;
import com.calretro.epvlib.erbase.ERTimer;
import com.calretro.epvlib.hanging.CKeywordGlobals;
import com.calretro.epvlib.hanging.CKeywordListData;
import com.calretro.epvlib.math.ColorMath;
import com.calretro.epvlib.math.Vector3f;
import com.calretro.epvlib.view.ERMobileView;
import com.calretro.epvlib.view.ERTouchEvent;
import com.calretro.epvlib.view.ERViewApp;
import com.calretro.epvweb.shared.EPVHangingService;
import com.calretro.epvweb.shared.EPVHangingServiceAsync;
import com.calretro.epvweb.shared.EPVUserSettingsData;
import com.calretro.epvweb.shared.EPVUserSettingsService;
import com.calretro.epvweb.shared.EPVUserSettingsServiceAsync;
import com.calretro.epvweb.shared.EPVWebLayoutService;
import com.calretro.epvweb.shared.EPVWebLayoutServiceAsync;
import com.calretro.epvweb.shared.EPVWebLayoutSetup;
import com.calretro.epvweb.shared.EPVWebMonitorService;
import com.calretro.epvweb.shared.EPVWebMonitorServiceAsync;
import com.calretro.epvweb.shared.ima.ERIma;
import com.calretro.pacs.common.descriptors.exception.EPException;
import com.google.gwt.canvas.client.Canvas;
import com.google.gwt.core.client.EntryPoint;
import com.google.gwt.core.client.GWT;
import com.google.gwt.core.client.JsArray;
import com.google.gwt.dom.client.Touch;
import com.google.gwt.event.dom.client.ContextMenuEvent;
import com.google.gwt.event.dom.client.MouseDownEvent;
import com.google.gwt.event.dom.client.MouseMoveEvent;
import com.google.gwt.event.dom.client.MouseUpEvent;
import com.google.gwt.event.dom.client.MouseWheelEvent;
import com.google.gwt.event.dom.client.TouchEndEvent;
import com.google.gwt.event.dom.client.TouchMoveEvent;
import com.google.gwt.event.dom.client.TouchStartEvent;
import com.google.gwt.http.client.URL;
import com.google.gwt.safehtml.shared.SafeHtmlUtils;
import com.google.gwt.user.client.Timer;
import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.RootPanel;
import com.google.gwt.xml.client.Document;
import com.google.gwt.xml.client.Element;
import com.google.gwt.xml.client.NodeList;
import com.google.gwt.xml.client.XMLParser;

import java.util.ArrayList;
import java.util.Map;

/**
 * The entry point of EPVWeb.jsp and the ERViewApp of its view: loads the settings and the study,
 * draws the view on a canvas filling the window and serves the view's calls through the window
 * manager and the RPC services. A page opened with cWindowDetect=1 is a monitor probe: it tells
 * its opener the screen it landed on and closes.
 */
public class EPVWebViewer implements EntryPoint, ERViewApp
{
	public static ERDocClient erdoc;
	private static EPVWebMonitorServiceAsync monitorService;
	private static EPVWebServiceAsync webService;

	public ERMobileView m_ERView;
	public ERArray<Object> reports = new ERArray<Object>();
	public boolean m_bKeyImageViewMode = false;
	public boolean m_bLoggedOut = false;
	public boolean BASE_EMBEDDED = false;

	private EPVWindowManager m_Manager;
	private Canvas m_Canvas;
	private HTML m_ReportPanel;
	private boolean m_bReportShown = false;
	private boolean m_bNumbersShown = false;
	private int m_nButton = -1;
	private String m_strHangingXml = null;
	private static final String SERVER = "";

	// What a child shows once its study arrived (the page parameters the window manager writes)
	private String m_strSeriesID, m_strImageID, m_strKeyImage, m_strLayout, m_strDescs;
	private int m_nStudyPOS = 0;
	// the studies asked for, loaded or not: each is loaded once
	private ERArray<String> m_StudyIDs = new ERArray<String>();

	public static void jsConsoleLog(String s)
	{
		if(GWT.isScript()) consoleLog(s);
	}

	private static native void consoleLog(String s) /*-{
		$wnd.console && $wnd.console.log(s);
	}-*/;

	public static EPVWebMonitorServiceAsync getMonitorService()
	{
		if(monitorService == null) monitorService = GWT.create(EPVWebMonitorService.class);
		return monitorService;
	}

	private static EPVWebServiceAsync getWebService()
	{
		if(webService == null) webService = GWT.create(EPVWebService.class);
		return webService;
	}

	public void onModuleLoad()
	{
		ERScheduler.SetTimerFactory(this);
		if("1".equals(Window.Location.getParameter("cWindowDetect"))){
			// Only the positioned probe reports; the first one only tests that popups open.
			if(Window.Location.getParameter("px") != null) reportProbe();
			return;
		}
		boolean child = "1".equals(Window.Location.getParameter("cChild"));
		m_strSeriesID = Window.Location.getParameter("cSeriesID");
		m_strImageID = Window.Location.getParameter("cImageID");
		m_strKeyImage = Window.Location.getParameter("cKeyImage");
		m_strLayout = Window.Location.getParameter("cLayout");
		m_strDescs = Window.Location.getParameter("cDescs");
		if(Window.Location.getParameter("cStudyPOS") != null) m_nStudyPOS = Integer.parseInt(Window.Location.getParameter("cStudyPOS"));
		m_bKeyImageViewMode = m_strKeyImage != null;

		erdoc = new ERDocClient();
		m_Canvas = Canvas.createIfSupported();
		RootPanel.get().add(m_Canvas);
		m_ReportPanel = new HTML();
		m_ReportPanel.getElement().setAttribute("style", "position:absolute;top:0;right:0;height:100%;overflow:auto;padding:0 8px;box-sizing:border-box");
		m_ReportPanel.setVisible(false);
		RootPanel.get().add(m_ReportPanel);
		m_ERView = new ERMobileView(this, m_Canvas.getContext2d(), erdoc, isHandheld());
		resize();
		addInputHandlers();
		Window.addResizeHandler(e -> resize());
		new Timer() {
			public void run()
			{
				m_ERView.Draw();
				showWindowNumbers();
			}
		}.scheduleRepeating(40);

		if(child){
			m_Manager = new EPVWindowManager(this, true);
			settingsLoaded((EPVUserSettingsData)m_Manager.getSettingsJS());
			// In IE a child loads its studies (its URL carries the parent's query); elsewhere it
			// shows the parent's document.
			if(EPVWindowManager.isIE()) loadStudiesHttpChild(Window.Location.getParameter("studyID"));
			else m_Manager.takeParentDoc();
			Window.addCloseHandler(e -> childClosing());
		}
		else{
			getSettingsService().loadSettings("COMPUTER_DEFAULT", new AsyncCallback<EPVUserSettingsData>() {
				public void onSuccess(EPVUserSettingsData result) {
					if(result != null) settingsLoaded(result);
					startParent();
				}
				public void onFailure(Throwable caught) {
					rpcFailed(caught);
					startParent();
				}
			});
		}
		GWT.<EPVHangingServiceAsync>create(EPVHangingService.class).getXml(new AsyncCallback<String>() {
			public void onSuccess(String result) { m_strHangingXml = result; applyHanging(); }
			public void onFailure(Throwable caught) { rpcFailed(caught); }
		});
	}

	/**
	 * The window manager needs the settings (window opening), so the parent makes it now; the
	 * study is asked for first, as the children the default layout opens read its id here.
	 */
	private void startParent()
	{
		if(Window.Location.getParameter("studyID") != null) LoadStudyHTTP(Window.Location.getParameter("studyID"));
		m_Manager = new EPVWindowManager(this, false);
		Window.addCloseHandler(e -> m_Manager.byebyeParent());
	}

	private void resize()
	{
		int w = Window.getClientWidth(), h = Window.getClientHeight();
		if(m_bReportShown){
			int rw = w*ERSettings.REPORT_AREA_WIDTH/100;
			m_ReportPanel.setWidth(rw+"px");
			w -= rw;
		}
		m_Canvas.setCoordinateSpaceWidth(w);
		m_Canvas.setCoordinateSpaceHeight(h);
		m_Canvas.setPixelSize(w, h);
		m_ERView.SetSize(w, h);
	}

	/** Buttons as the DOM numbers them: 0 left, 1 middle, 2 right; a move passes the held one or -1. */
	private void addInputHandlers()
	{
		m_Canvas.addMouseDownHandler((MouseDownEvent e) -> {
			e.preventDefault();
			m_nButton = e.getNativeEvent().getButton() == 4 ? 1 : e.getNativeEvent().getButton() == 2 ? 2 : 0;
			m_ERView.HandleMouseDown(e.getX(), e.getY(), m_nButton);
		});
		m_Canvas.addMouseUpHandler((MouseUpEvent e) -> {
			int b = m_nButton;
			m_nButton = -1;
			m_ERView.HandleMouseUp(e.getX(), e.getY(), b);
		});
		m_Canvas.addMouseMoveHandler((MouseMoveEvent e) -> m_ERView.HandleMouseMove(e.getX(), e.getY(), m_nButton));
		m_Canvas.addMouseWheelHandler((MouseWheelEvent e) -> {
			e.preventDefault();
			m_ERView.HandleMouseWheel(e.getX(), e.getY(), e.getDeltaY());
		});
		m_Canvas.addDomHandler((ContextMenuEvent e) -> e.preventDefault(), ContextMenuEvent.getType());
		m_Canvas.addTouchStartHandler((TouchStartEvent e) -> {
			e.preventDefault();
			m_ERView.HandleTouchBegin(touches(e.getTouches()));
		});
		m_Canvas.addTouchMoveHandler((TouchMoveEvent e) -> {
			e.preventDefault();
			m_ERView.HandleTouchMove(touches(e.getTouches()));
		});
		m_Canvas.addTouchEndHandler((TouchEndEvent e) -> m_ERView.HandleTouchEnd(touches(e.getTouches())));
	}

	/** The touch points in canvas pixels (none at a touch end). */
	private ERTouchEvent touches(JsArray<Touch> t)
	{
		float[] x = new float[t.length()], y = new float[t.length()];
		for(int i=0; i<t.length(); i++){
			x[i] = t.get(i).getRelativeX(m_Canvas.getElement());
			y[i] = t.get(i).getRelativeY(m_Canvas.getElement());
		}
		return new ERTouchEvent(x, y);
	}

	public ERTimer createTimer(final Runnable task)
	{
		final Timer t = new Timer() {
			public void run() { task.run(); }
		};
		return new ERTimer() {
			public void schedule(int delayMillis) { t.schedule(delayMillis); }
			public void cancel() { t.cancel(); }
		};
	}

	public Object ChannelControl(int nChannel, int nCommand, Object pParam)
	{
		switch(nChannel){
		case 2: m_Manager.windowRequest(nCommand, (String)pParam); break;
		case 3: m_Manager.preformLinkJS(nCommand, pParam); break;
		case 4: m_Manager.CheckForLocalizerJS(pParam); break;
		case 5: return m_Manager.isOtherLocalizerJS(pParam);
		case 6: m_Manager.shareAnnotationIEJS(pParam); break;
		case 7: loadIma((ERImage)pParam); break;
		case 23: saveLayout((String)pParam); break;
		case 24: loadLayout((String)pParam); break;
		case 1234: clientLog((String)pParam); break;
		}
		return null;
	}

	public int AppControl(int nControl, int nChannel, String strData)
	{
		switch(nControl){
		case 1: toggleReportPanel(); break;
		case 8: m_Manager.windowRequest(nChannel, strData); break;
		case 9: return EPVWindowManager.m_bMonitorsDetected && EPVWindowManager.childcount < 3 && m_ERView.getFreeWindow() != null ? 0 : 1;
		}
		return 0;
	}

	/** The parent saves the layouts of every window; a child asks the parent to. */
	private void saveLayout(String name)
	{
		if(EPVWindowManager.child){ m_Manager.saveLayoutJS(name); return; }
		EPVWebLayoutSetup setup = new EPVWebLayoutSetup(m_Manager.copyLayouts(), m_Manager.copyLayoutDescs());
		getLayoutService().saveLayout(name, setup, new AsyncCallback<Void>() {
			public void onSuccess(Void result) { clientLog("layout saved"); }
			public void onFailure(Throwable caught) { rpcFailed(caught); }
		});
	}

	private void loadLayout(String name)
	{
		if(EPVWindowManager.child){ m_Manager.loadLayoutJS(name); return; }
		getLayoutService().getLayout(name, new AsyncCallback<EPVWebLayoutSetup>() {
			public void onSuccess(EPVWebLayoutSetup result) {
				if(result == null || result.l_size() == 0) return;
				m_Manager.layoutRequest(result);
			}
			public void onFailure(Throwable caught) { rpcFailed(caught); }
		});
	}

	private void loadIma(final ERImage image)
	{
		String id = image.GetParentSeries().GetParentStudy().GetStudyID()+"/"+image.GetImageID();
		getWebService().getIma(id, new AsyncCallback<ArrayList<ERIma>>() {
			public void onSuccess(ArrayList<ERIma> result) {
				ArrayList<String> lines = new ArrayList<String>();
				for(int i=0; result != null && i<result.size(); i++) lines.addAll(result.get(i).annotations);
				m_ERView.StandardAnnotationsLoaded(image, lines);
			}
			public void onFailure(Throwable caught) { rpcFailed(caught); }
		});
	}

	private void toggleReportPanel()
	{
		m_bReportShown = !m_bReportShown;
		if(m_bReportShown) fillReportPanel();
		m_ReportPanel.setVisible(m_bReportShown);
		resize();
	}

	/** The report of each study, then the reports other windows or the host added. */
	private void fillReportPanel()
	{
		String html = "";
		for(int i=0; i<erdoc.NumStudies(); i++){
			html += "<h3>"+SafeHtmlUtils.htmlEscape(erdoc.GetStudy(i).GetPatientName()+" "+erdoc.GetStudy(i).GetStudyDesc())+"</h3>";
			html += "<pre style='white-space:pre-wrap'>"+SafeHtmlUtils.htmlEscape(erdoc.GetStudy(i).GetReport())+"</pre>";
		}
		for(int i=0; i<reports.size(); i++) html += "<pre style='white-space:pre-wrap'>"+SafeHtmlUtils.htmlEscape(String.valueOf(reports.get(i)))+"</pre>";
		m_ReportPanel.setHTML(html);
		m_ReportPanel.getElement().getStyle().setBackgroundColor(ColorMath.HEX_COLOR(ERSettings.MENU_COLOR));
		m_ReportPanel.getElement().getStyle().setColor(ColorMath.HEX_COLOR(ERSettings.TEXT_COLOR));
	}

	public void addReport(Object report, boolean fromOther)
	{
		reports.add(report);
		if(m_bReportShown) fillReportPanel();
		if(!fromOther) m_Manager.addReportJS(report);
	}

	public void dropReport(int index, boolean fromOther)
	{
		reports.remove(index);
		if(m_bReportShown) fillReportPanel();
		if(!fromOther) m_Manager.dropReportJS(index);
	}

	public void toggleLogin(boolean login, boolean fromOther)
	{
		m_bLoggedOut = !login;
		if(!fromOther) m_Manager.toggleLoginJS(login);
	}

	public void tickle(boolean fromOther)
	{
		clientLog("tickle");
		if(!fromOther) m_Manager.tickleJS();
	}

	public void dropStudy(String studyID)
	{
		int i = erdoc.FindStudy(studyID);
		if(i != -1) erdoc.RemoveStudy(i);
		m_StudyIDs.remove(studyID);
		studiesChanged();
	}

	/** A new, empty document; the parent's children take it too (in IE they clear their own). */
	public void clearDoc()
	{
		erdoc = new ERDocClient();
		m_StudyIDs.clear();
		showDoc();
		if(EPVWindowManager.child) return;
		if(EPVWindowManager.isIE()) m_Manager.clearDocChildren();
		else m_Manager.distributeNewDocJS(erdoc);
	}

	/** The view shows the document erdoc holds now, and its studies. */
	public void showDoc()
	{
		m_ERView.SetDoc(erdoc);
		for(int i=0; i<erdoc.NumStudies(); i++) studyAdded(i);
		studiesChanged();
	}

	private void studyAdded(int n)
	{
		m_ERView.StudyAdded(n);
		if(n == m_nStudyPOS) showRequested();
		studiesChanged();
	}

	/** While the report panel shows, it follows the studies. */
	public void studiesChanged()
	{
		if(m_bReportShown) fillReportPanel();
	}

	/** Loads a study given by its id or by a URL holding studyID=. */
	public void LoadStudyHTTP(String url)
	{
		String id = url;
		if(url.indexOf("studyID=") != -1){
			id = url.substring(url.indexOf("studyID=")+8);
			if(id.indexOf("&") != -1) id = id.substring(0, id.indexOf("&"));
			id = URL.decodeQueryString(id);
		}
		// Outside IE a child's document is its parent's, which loaded the study already.
		if(EPVWindowManager.child && !EPVWindowManager.isIE()){
			int i = erdoc.FindStudy(id);
			if(i != -1) studyAdded(i);
			return;
		}
		if(m_StudyIDs.contains(id)) return;
		m_StudyIDs.add(id);
		getWebService().getStudyDescriptor(id, SERVER, new AsyncCallback<String>() {
			public void onSuccess(String xml) {
				erdoc.AddDataFromXML(xml, SERVER);
				int n = erdoc.NumStudies()-1;
				studyAdded(n);
				// outside IE the children are told once it is in the document they share
				if(!EPVWindowManager.child && !EPVWindowManager.isIE()) m_Manager.addStudyIEJS(erdoc.GetStudy(n).GetStudyID());
			}
			public void onFailure(Throwable caught) { rpcFailed(caught); }
		});
	}

	/** Loads the studies of a "|" separated list of ids or URLs. */
	public void loadStudiesHttpChild(String list)
	{
		if(list == null) return;
		String[] ids = list.split("\\|");
		for(int i=0; i<ids.length; i++) if(ids[i].length() > 0) LoadStudyHTTP(ids[i]);
	}

	/** What the window manager asked this child to show, applied once its study is there. */
	private void showRequested()
	{
		if(m_strLayout != null){
			String[] v = m_strLayout.split("\\|");
			ERArray<int[]> layout = new ERArray<int[]>();
			layout.add(new int[] { Integer.parseInt(v[0]) });
			int step = layout.get(0)[0] == 0 ? 2 : 4;
			for(int i=1; i+step<=v.length; i+=step){
				int[] row = new int[step];
				for(int j=0; j<step; j++) row[j] = Integer.parseInt(v[i+j]);
				layout.add(row);
			}
			ERArray<String> descs = new ERArray<String>();
			if(m_strDescs != null) for(String d : m_strDescs.split("@@")) descs.add(d);
			m_ERView.makeLayout(layout, descs);
			m_strLayout = null;
		}
		if(m_strKeyImage != null) m_ERView.GoToKeyImage(m_strKeyImage);
		else if(m_strSeriesID != null) m_ERView.GoTo(null, m_strSeriesID, m_strImageID);
		m_strKeyImage = m_strSeriesID = null;
	}

	/** Tells the parent this child is gone, so it frees the child's slot. */
	private static native void childClosing() /*-{
		if($wnd.opener && $wnd.opener.child) $wnd.opener.child($wnd);
	}-*/;

	/**
	 * The probe reports the screen it opened on (device pixels) to its opener's manager, and the
	 * opener's own window as the current one; then it closes.
	 */
	private static native void reportProbe() /*-{
		var o = $wnd.opener, r = $wnd.devicePixelRatio || 1, s = $wnd.screen;
		if(o && o.newWindow){
			o.setCurrentWindow(Math.round(o.innerWidth*r), Math.round(o.innerHeight*r), Math.round(o.screenX*r), Math.round(o.screenY*r));
			o.newWindow(Math.round(s.width*r), Math.round(s.height*r), Math.round((s.availLeft || 0)*r), Math.round((s.availTop || 0)*r));
		}
		$wnd.close();
	}-*/;

	/**
	 * Puts the series into the tiles whose descriptions name a hanging keyword list. Each window
	 * does it for itself once its studies, the hanging XML or a new layout arrived.
	 */
	private void applyHanging()
	{
		if(m_strHangingXml != null) m_ERView.makeHangingPairing();
	}

	/** While the monitor selector shows, every window shows its number: 1 the parent, 2, 3... the children. */
	private void showWindowNumbers()
	{
		if(m_Manager == null || m_ERView.MonSelect() == m_bNumbersShown) return;
		m_bNumbersShown = m_ERView.MonSelect();
		if(EPVWindowManager.child) m_Manager.toggleWindowNumberJS(m_bNumbersShown ? 1 : -1);
		else m_Manager.toggleWindowNumber(m_bNumbersShown ? 1 : -1, "");
	}

	/** A call refused for want of a session marks every window logged out. */
	private void rpcFailed(Throwable caught)
	{
		clientLog("RPC failed: "+caught);
		if(!(caught instanceof EPException)) return;
		m_bLoggedOut = true;
		if(m_Manager == null) return;
		if(EPVWindowManager.child) m_Manager.toggleLoginJS(false);
		else m_Manager.inactivateJS(true);
	}

	public String getUrl()
	{
		return Window.Location.getHref();
	}

	public String getEPServBatchUrl()
	{
		String s = Window.Location.getParameter("batchUrl");
		return s == null ? "" : s;
	}

	public void settingsLoaded(EPVUserSettingsData d)
	{
		ERSettings.DOUBLE_CLICK_SPEED = d.DOUBLE_CLICK_SPEED;
		ERSettings.LONG_CLICK_SPEED = d.LONG_CLICK_SPEED;
		ERSettings.POPUP_ANIMATION_SPEED = d.POPUP_ANIMATION_SPEED;
		ERSettings.REPORT_AREA_WIDTH = d.REPORT_AREA_WIDTH;
		ERSettings.SHOW_ANNOTATIONS = d.SHOW_ANNOTATIONS;
		ERSettings.HELP_STATE = d.HELP_STATE;
		ERSettings.SHOW_SCANNED_DOCUMENTS = d.SHOW_SCANNED_DOCUMENTS;
		ERSettings.DEFAULT_LINKING = d.DEFAULT_LINKING;
		ERSettings.ENABLE_WINDOW_OPEN = d.ENABLE_WINDOW_OPEN;
		ERSettings.BACKGROUND_COLOR = color(d.BACKGROUND_COLOR, ERSettings.BACKGROUND_COLOR);
		ERSettings.MENU_COLOR = color(d.MENU_COLOR, ERSettings.MENU_COLOR);
		ERSettings.TEXT_COLOR = color(d.TEXT_COLOR, ERSettings.TEXT_COLOR);
		ERSettings.ANNOTATION_DEFAULT_COLOR = color(d.ANNOTATION_DEFAULT_COLOR, ERSettings.ANNOTATION_DEFAULT_COLOR);
		ERSettings.ANNOTATION_DEFAULT_SELECTED_COLOR = color(d.ANNOTATION_DEFAULT_SELECTED_COLOR, ERSettings.ANNOTATION_DEFAULT_SELECTED_COLOR);
		ERSettings.IMAGE_OVERLAYS_COLOR = color(d.IMAGE_OVERLAYS_COLOR, ERSettings.IMAGE_OVERLAYS_COLOR);
		ERSettings.LAYOUT_GRID_BACKGROUND = color(d.LAYOUT_GRID_BACKGROUND, ERSettings.LAYOUT_GRID_BACKGROUND);
		ERSettings.LAYOUT_GRID_MOVEMENT = color(d.LAYOUT_GRID_MOVEMENT, ERSettings.LAYOUT_GRID_MOVEMENT);
		if(d.CUSTOMS_LIST != null) ERSettings.CUSTOMS_LIST = new ERArray<String>(d.CUSTOMS_LIST);
		if(d.LAYOUTS_LIST != null) ERSettings.LAYOUTS_LIST = new ERArray<String>(d.LAYOUTS_LIST);
		m_ERView.SettingsChanged();
	}

	private static Vector3f color(String hex, Vector3f old)
	{
		Vector3f c = ColorMath.COLOR_HEX(hex);
		return c == null ? old : c;
	}

	/** A child also sends its log lines to the parent. */
	public void clientLog(String strLog)
	{
		jsConsoleLog(strLog);
		if(EPVWindowManager.child && m_Manager != null) m_Manager.parentLogJS(strLog);
	}

	public void alert(String strAlert)
	{
		Window.alert(strAlert);
	}

	public boolean isHandheld()
	{
		return EPVWindowManager.isHandheld();
	}

	/**
	 * Reads the keyword lists of a hanging XML (the one the hanging service gave when xml is
	 * null): &lt;hanging&gt;&lt;keywords name=".."&gt;&lt;keyword&gt;..&lt;/keyword&gt;...
	 */
	public boolean GetKeywordLists(String xml, CKeywordGlobals keyword_globals, Map<String, CKeywordListData> keywords)
	{
		if(xml == null) xml = m_strHangingXml;
		if(xml == null) return false;
		Document doc = XMLParser.parse(xml);
		NodeList lists = doc.getElementsByTagName("keywords");
		for(int i=0; i<lists.getLength(); i++){
			Element e = (Element)lists.item(i);
			CKeywordListData data = new CKeywordListData();
			data.name = e.getAttribute("name");
			NodeList words = e.getElementsByTagName("keyword");
			for(int j=0; j<words.getLength(); j++) if(words.item(j).getFirstChild() != null) data.keywords.add(words.item(j).getFirstChild().getNodeValue().trim());
			keywords.put(data.name, data);
		}
		return true;
	}

	public boolean HasLocalXml()
	{
		return m_strHangingXml != null;
	}

	public String GetDefault()
	{
		return m_strHangingXml;
	}

	private static EPVUserSettingsServiceAsync getSettingsService()
	{
		return GWT.create(EPVUserSettingsService.class);
	}

	private static EPVWebLayoutServiceAsync getLayoutService()
	{
		return GWT.create(EPVWebLayoutService.class);
	}
}
