/*
 * Coordinates a viewer page with the extra browser windows it opens on other monitors, arranged as
 * a star with the parent at the centre. The parent finds monitors by chaining 1x1 probe popups
 * from left to right: getWindows starts the chain, and newWindow runs once per reported screen. It
 * saves the result through the monitor service and restores it on the next start if this window
 * still fits its saved monitor. It opens children named EPVWebViewerChild_ plus a number into free
 * monitor slots, keeps them in the static windows list and childcount, and hands each one a
 * layout. Cross-window calls go through functions installed on the page's window object: a child
 * sends to its opener, and the parent applies the call and relays it to every other child,
 * skipping the sender by its window name.
 */
package com.calretro.epvweb.client;

import com.calretro.epvlib.erbase.ERArray;
import com.calretro.epvlib.erbase.ERDoc;
import com.calretro.epvlib.erbase.ERSettings;
import com.calretro.epvlib.view.ERMobileView;
import com.calretro.epvlib.view.ERTileView;
import com.calretro.epvlib.view.MyWindow;
import com.calretro.epvweb.shared.EPVUserSettingsData;
import com.calretro.epvweb.shared.EPVWebLayoutSetup;
import com.calretro.epvweb.shared.EPVWebMonitorSetup;
import com.calretro.epvweb.shared.MyMonitor;
import com.calretro.pacs.common.descriptors.session.BrowserInfo;
import com.google.gwt.core.client.JavaScriptObject;
import com.google.gwt.http.client.URL;
import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.rpc.AsyncCallback;

import java.util.ArrayList;

public class EPVWindowManager {
	static ERMobileView mView;
	/**
	 * True in a window opened by a parent; such a window holds its opener in window and sends most
	 * calls there instead of walking the windows list.
	 */
	public static boolean child;
	static EPVWebViewer mViewer;

	
	/**
	 * Set while a probe chain is in progress, so a second getWindows call returns without starting
	 * another chain.
	 */
	public static boolean m_bDetectionRunning = false;
	/**
	 * True once monitors are known, whether from probes, from a stored setup or because window
	 * opening is off; windowRequest and layoutRequest act at once only then.
	 */
	public static boolean m_bMonitorsDetected = false;
	public static boolean m_bRemoveNeeded = false;
	/**
	 * Key under which the monitor setup is saved and loaded; stays other when no test in
	 * detectBrowser matches.
	 */
	private static String m_sBrowser = "other";
	
	private void detectBrowser(){
		String agent = Window.Navigator.getUserAgent();
		// Trident is tested first, and Chrome before Safari, because a Chrome agent string also
		// contains Safari.
		if(agent.indexOf("Trident")!=-1){
			m_sBrowser = "Explorer";	
		}else if(agent.indexOf("Chrome")!=-1){
			m_sBrowser = "Chrome";
		} else if(agent.indexOf("Safari")!=-1){
			m_sBrowser = "Safari";
		}else if(agent.indexOf("Iceweasel")!=-1 || agent.indexOf("Firefox")!=-1){
			m_sBrowser = "Firefox";
		}
	}
	
	/**
	 * A child only records its opener and installs the communication functions. The parent also
	 * identifies the browser, loads the stored monitor setup and the default layout unless
	 * embedded, and installs the probe and window-control entry points.
	 */
	public EPVWindowManager(EPVWebViewer viewer, boolean _child){
		mViewer = viewer;
		mView = mViewer.m_ERView;
		child = _child;
		if(child) window = getOpenerWindow();
		else{
			detectBrowser();
			if(!mView.BASE_EMBEDDED){
				getSetup();
				if(!mViewer.m_bKeyImageViewMode){
					// Code 24 is what loadLayout sends for a named layout; it is skipped in key
					// image view mode.
					mViewer.ChannelControl(24, 0, "COMPUTER_DEFAULT");
				}
			}			
			addWindowFunctions(this);
		}	
		this.addCommunicationFunctions(this);
	}
	
	
	/**
	 * Installs on the parent page the entry points that probes and children call; the child
	 * callback receives the closing child's window object and passes only its name on.
	 */
	private native void addWindowFunctions(EPVWindowManager manager)/*-{	
			$wnd.resetlayout = function(){
				manager.@com.calretro.epvweb.client.EPVWindowManager::resetLayout()();
			};
			
			$wnd.byebyeParent = function(){
				manager.@com.calretro.epvweb.client.EPVWindowManager::byebyeParent()();
			};
			
			$wnd.child = function(name, eddy){
				manager.@com.calretro.epvweb.client.EPVWindowManager::windowClosing(Ljava/lang/String;)(name.name);
			};
			
			$wnd.windowRequestPending = function(){
				manager.@com.calretro.epvweb.client.EPVWindowManager::windowRequestPending()();
			};
			
			$wnd.windowRequest = function(nP, strP){
				manager.@com.calretro.epvweb.client.EPVWindowManager::windowRequest(ILjava/lang/String;)(nP, strP);
			};
			
			$wnd.redetect = function(){
				manager.@com.calretro.epvweb.client.EPVWindowManager::redetect()();
			};
			// Monitor detection: a probe page reports here; newWindow waits until the probe is gone,
			// because the next probe reuses its window name.
			$wnd.newWindow = function(sx, sy, px, py){ setTimeout(function(){ manager.@com.calretro.epvweb.client.EPVWindowManager::newWindow(IIII)(sx, sy, px, py); }, 200); };
			$wnd.setCurrentWindow = function(sx, sy, px, py){ manager.@com.calretro.epvweb.client.EPVWindowManager::setCurrentWindow(IIII)(sx, sy, px, py); };
			$wnd.windows = Object.defineProperty({}, "length", { get: function(){ return @com.calretro.epvweb.client.EPVWindowManager::childcount; } });
			$wnd.getDocCall = function(){ return manager.@com.calretro.epvweb.client.EPVWindowManager::getDoc()(); };
			$wnd.viewPriorities = function(type, nStudy, a, b, w){ manager.@com.calretro.epvweb.client.EPVWindowManager::viewPriorities(IIIII)(type, nStudy, a, b, w); };
	}-*/;
	
	
	/**
	 * Opens a 1x1 probe at the given position; the probe reports its screen through newWindow and
	 * closes itself.
	 */
	private static native void getWindow(String name, int sx, int sy, int px, int py) /*-{
			var childwin = $wnd.open("/EPVWeb/EPVWeb.jsp?cWindowDetect=1&sx="+sx+"&sy="+sy+"&px="+px+"&py="+py,name,"width="+sx+",height="+sy+",left="+px+",top="+py);
			if($wnd.focus && childwin !=null){
				childwin.focus();
			}
	}-*/;
	
	
	/**
	 * Opens a probe only to learn whether popups are allowed and closes it at once. True means
	 * failure: the open returned null, or closing the new window threw.
	 */
	private native boolean getWindow(String name, int sx, int sy) /*-{
			var childwin = $wnd.open("EPVWeb.jsp?cWindowDetect=1&sx="+sx+"&sy="+sy,name,"width="+sx+",height="+sy);
			if($wnd.focus && childwin!=null){
				childwin.focus();
			}
			if(childwin==null)return true;
			try{childwin.window.close();}catch (error){return true;};
			return false;
	}-*/;
	
	
	/**
	 * Same check as getWindow with the fullscreen feature added; used for Iceweasel when the view
	 * is base-embedded but not embedded.
	 */
	private native boolean getWindowIW_FS(String name, int sx, int sy) /*-{
			var childwin = $wnd.open("EPVWeb.jsp?cWindowDetect=1&sx="+sx+"&sy="+sy,name,"width="+sx+",height="+sy+",fullscreen=1");
			if($wnd.focus && childwin!=null){
				childwin.focus();
			}
			if(childwin==null)return true;
			try{childwin.window.close();}catch (error){return true;};
			return false;
	}-*/;
	
	/**
	 * Screen position of the next probe, shared between getWindows and the newWindow callbacks
	 * that continue the chain.
	 */
	static int probeTop=0;
	static int probeLeft=0;
	
	public void getWindows(){
		EPVWebViewer.jsConsoleLog("getWindows() Call");
		// Without popups this window is the only one, so detection counts as done at once and the
		// pending flag is cleared.
		if (isHandheld()||!ERSettings.ENABLE_WINDOW_OPEN) {
			m_bMonitorsDetected=true;
			m_bRemoveNeeded=false;
			m_bRequestPending=false;
			return;
		}
		if(m_bDetectionRunning) return;		
		m_bDetectionRunning=true;
		String firstProbeName = "current";
		m_bMonitorsDetected = false;
		EPVWebViewer.jsConsoleLog("m_bMonitorsDetected="+m_bMonitorsDetected);
		// The probe row starts a third of the way down the client area at x 1; newWindow then
		// advances probeLeft by one monitor width each step.
		probeTop = Window.getClientHeight()/3;
		probeLeft = 1;
		boolean fail = false;				
		if(isIceweasel() && mView.BASE_EMBEDDED && !mView.EMBEDDED){
			fail = getWindowIW_FS(firstProbeName, 1, 1);
		}			
		else{
			// The probe named current only tests that popups open; a failure ends detection with
			// m_bMonitorsDetected still false.
			fail = getWindow(firstProbeName, 1, 1);
		}
		
		if(fail){
			m_bDetectionRunning=false;
			return;
		}
		
		// First probe of the chain; each probe reports back through newWindow, which either opens
		// the next one or ends detection.
		getWindow("testing", 1, 1,probeLeft,probeTop);
	}	
	
	/**
	 * Ends the detection state, asks every child to close through closeChild, then saves the
	 * current monitor setup.
	 */
	public void closeAll(){	
		EPVWebViewer.jsConsoleLog("closeAll");
		m_bRemoveNeeded=false;
		m_bDetectionRunning=false;
		closeAllJS();
		saveSetup();
	
	}
	
	private native void closeAllJS() /*-{
			for(var i=0; i<@com.calretro.epvweb.client.EPVWindowManager::windows.@java.util.ArrayList::size()(); i++){
				this.@com.calretro.epvweb.client.EPVWindowManager::closeChild(Lcom/google/gwt/core/client/JavaScriptObject;)(@com.calretro.epvweb.client.EPVWindowManager::windows.@java.util.ArrayList::get(I)(i));
			}
	}-*/;
	
	
	
	private void setCurrentWindow(int sx, int sy, int px, int py){
		mView.setCurrentWindow(sx, sy, px, py);
	}

	/**
	 * Ratio of device pixels to CSS pixels: the browser's devicePixelRatio, else IE's deviceXDPI
	 * over the standard 96, else 1.
	 */
	private static native float getDevicePixelRatio() /*-{		
		if (window.devicePixelRatio!=undefined) {
	        return window.devicePixelRatio; // Moz
	    } else if (window.screen.deviceXDPI!=undefined) {
	        return window.screen.deviceXDPI/96; // IE
	    } else {
	    	return 1;
	    }
	}-*/;
	
	/**
	 * Runs 200 ms after a probe reports its screen size sx by sy at px,py. If the view accepts it
	 * as a new monitor, the next probe goes one monitor width to the right; a screen the view
	 * refuses ends detection.
	 */
	private void newWindow(int sx, int sy, int px, int py){
		EPVWebViewer.jsConsoleLog("trying: "+sx+"|"+sy+" "+px+"|"+py);
		if(mView.addWindow(sx, sy, px, py)) {
			EPVWebViewer.jsConsoleLog("added: "+sx+"|"+sy+" "+px+"|"+py);
			// Firefox needs the width in CSS pixels. For example, sx 1920 at ratio 1.5 gives add
			// 1280, so probeLeft goes from 1 to 1281; other browsers move it to 1921.
			int add = Math.round(sx/getDevicePixelRatio());
			if(isFirefox()){
				EPVWebViewer.jsConsoleLog("Firefox or Iceweasel");
				probeLeft += add;
			}else {
				probeLeft += sx;
			}
			EPVWebViewer.jsConsoleLog("moving right: sx="+sx+" DPR="+getDevicePixelRatio()+" add="+add+" probeLeft="+probeLeft);
			getWindow("testing", 1, 1,probeLeft,probeTop);
		}
		else{
			EPVWebViewer.jsConsoleLog("NO MORE WINDOWS");
			m_bMonitorsDetected = true;			
			EPVWebViewer.jsConsoleLog("m_bMonitorsDetected="+m_bMonitorsDetected);
			m_bRemoveNeeded=true;
			m_bDetectionRunning=false;
			// Once detection is done, the result is stored for later starts, and a request that
			// arrived during detection is run now.
			saveSetup();
			if(m_bRequestPending) windowRequestPending();
		}
	}
	
	
	private static native String getUserAgent() /*-{
		return navigator.userAgent;
	}-*/;
	
	public static boolean isIDevice() {
		return new BrowserInfo(null,getUserAgent()).isiDevice();
	}
	
	public static native boolean isIE() /*-{
		return navigator.appName == 'Microsoft Internet Explorer';
	}-*/;
	
	public static native boolean isIceweasel() /*-{
		return navigator.userAgent.indexOf("Iceweasel")!=-1;
	}-*/;
	
	public static native boolean isFirefox() /*-{
		return navigator.userAgent.indexOf("Firefox")!=-1;
	}-*/;
	
	
	/**
	 * True when the platform name or a marker in the user agent matches one of the listed phone or
	 * tablet markers. Such devices skip monitor probing and layout requests, and open children as
	 * plain full windows.
	 */
	public static boolean isHandheld(){
		String plat = Window.Navigator.getPlatform();
		String agent = Window.Navigator.getUserAgent();		
		if(plat == "Android") return true;
		if(plat == "BlackBerry") return true;
		if(plat == "iPhone") return true;
		if(plat == "iPod") return true;
		if(plat == "iPad") return true;	
		if(agent.indexOf("Mobile") != -1) return true;
		if(agent.indexOf("Android") != -1) return true;
		if(agent.indexOf("IPad") != -1) return true;
		if(agent.indexOf("Phone") != -1)return true;
		if(agent.indexOf("IPod") != -1) return true;
		if(plat == "webOS") return true;
		return false;
	}

	
	public native Object getDocJS()/*-{
		return @com.calretro.epvweb.client.EPVWebViewer::erdoc;
	}-*/;
	public native Object getReportsJS()/*-{
		return @com.calretro.epvweb.client.EPVWindowManager::mViewer.@com.calretro.epvweb.client.EPVWebViewer::reports;
	}-*/;
	
	/**
	 * Returned by the parent's getDocCall so that a child can copy the document; see
	 * takeParentDoc.
	 */
	public Object getDoc(){
		return mViewer.erdoc;
	}
	
	public Object getReports(){
		return mViewer.reports;
	}
	
	private static native String getName(JavaScriptObject win) /*-{
		return win.name;
	}-*/;
	
	/**
	 * In a child, the opener window; null in the parent.
	 */
	private JavaScriptObject window = null;	
	/**
	 * The parent's open children in order of opening. A child's position here plus one is the
	 * target number used by windowRequest and makeLayoutTargeted, and the layout index in
	 * makeLayoutParent.
	 */
	public static ArrayList<JavaScriptObject> windows = new ArrayList<JavaScriptObject>();
	
	/**
	 * Returns the smallest positive number not used as a suffix by any listed child name. With
	 * children _1 and _3, candidate 1 clashes and 2 is returned. Empty names and names without a
	 * number are skipped.
	 */
	private int getIndex() {
		int ret = 1;
		String n;	
		while(true){
			boolean good = true;
			for(int i=0; i<windows.size(); i++) {
				n = getName(windows.get(i));
				if(n==null || n=="" || n=="EPVWebViewerChild_")continue;
				if(ret==Integer.parseInt(n.substring(n.indexOf("_")+1))) {
					good = false;
					break;
				}
			}
			if(good) return ret;
			ret++;
		}
	}
	
	/**
	 * Drops entries that are null or have lost their name, one at a time. The scan restarts after
	 * each removal because the later indices shift, and childcount falls by one per removal.
	 */
	private void cleanupChildren(){
		for(int i=0; i<windows.size(); i++) {
			if(windows.get(i)==null){
				windows.remove(i);
				childcount--;
				cleanupChildren();
				return;
			}
			String n = getName(windows.get(i));
			if(n==null || n=="" || n=="EPVWebViewerChild_"){
				windows.remove(i);
				childcount--;
				cleanupChildren();
				return;
			}
		}
	
	}
	
	/**
	 * One-shot: sends save code 23 for COMPUTER_LAYOUT and clears the flag, so a repeat call does
	 * nothing until the flag is set again.
	 */
	public void saveLayoutPending(){
		if(saveLayoutRequest){
			saveLayoutRequest=false;
			mViewer.ChannelControl(23, 0, "COMPUTER_LAYOUT");
		}
	}
	private boolean saveLayoutRequest=false;
	/**
	 * Asks for one more child through the add request -2, then saves the result as the default
	 * computer layout with code 23.
	 */
	public void addMonitor(){
		windowRequest(-2, "");
		mViewer.ChannelControl(23, 0, "COMPUTER_DEFAULT");
	}
	
	/**
	 * Called through the child callback when a child named name closes, and by dropChild. A name
	 * no longer on the list changes nothing. While the parent is closing, the list is left intact
	 * because byebyeParent is iterating it and clears it afterwards.
	 */
	public void windowClosing(String name) {
		int i=0;	
		JavaScriptObject bye = null;
		while(i<windows.size()) {
			if(!name.equals(getName(windows.get(i)))){i++;continue;}
			EPVWebViewer.jsConsoleLog("removing window "+name);
			bye = windows.get(i);
			if(!m_bParentClosing) windows.remove(i);
			// The number after the underscore is the child's index; for example,
			// EPVWebViewerChild_2 frees index 2 in the view and in the document's priorities.
			int index = Integer.parseInt(name.substring(name.indexOf("_")+1));
			mView.freeWindow(index);
			mViewer.erdoc.clearPriority(index);
			if(!isIE()) mViewer.clientLog("images reseted:"+mViewer.erdoc.lostChild(index));
			childcount--;
			EPVWebViewer.jsConsoleLog("window removed"+childcount);
			break;
		}
		// Only an actual removal refreshes the monitor selectors; if the closed child showed one,
		// window numbers are hidden everywhere.
		if(bye!=null && !m_bParentClosing){
			EPVWebViewer.jsConsoleLog("windowClosing:"+m_bParentClosing);
			mView.redoMonitorSelector();
			redoMonitorSelectorJS();
			if(haveMonitorSelectJS(bye))toggleWindowNumber(-1,"");
		}
	}
	
	/**
	 * Receiving end of a report broadcast. The report is applied here, and the parent relays it to
	 * every child except the one named name; a child only applies it, because the parent reaches
	 * the others. dropReport, toggleLogin, tickle, preformLink, CheckForLocalizer, updateSettings,
	 * applyHanging and shareAnnotationIE follow the same pattern.
	 */
	public void addReport(Object report, String name){
		if(child) mViewer.addReport(report,true);
		else {
			mViewer.addReport(report,true);
			for(int i=0; i<windows.size(); i++){
				if(getName(windows.get(i)).equals(name)) continue;
				addReportJS(report,windows.get(i));
			}
		}
	}
	
	/**
	 * Sending end: a child sends only to its opener, and the parent sends to every child; the
	 * receiving window then runs addReport.
	 */
	public void addReportJS(Object report){
		if(child) addReportJS(report,window);
		else{
			for(int i=0; i<windows.size(); i++){
				addReportJS(report,windows.get(i));
			}
		}
	}

	/**
	 * targetName is set on the receiving window just before the call, so that window's senderName
	 * reads this window's name as the origin.
	 */
	private native void addReportJS(Object report, JavaScriptObject win) /*-{
		win.targetName=$wnd.name; win.repaddrec($wnd.serialize(report));
	}-*/;

	public void dropReport(int index, String name){
		if(child) mViewer.dropReport(index,true);
		else {
			mViewer.dropReport(index,true);
			for(int i=0; i<windows.size(); i++){
				if(getName(windows.get(i)).equals(name)) continue;
				dropReportJS(index,windows.get(i));
				EPVWebViewer.jsConsoleLog("dropreport sending: child:"+getName(windows.get(i))+" origin:"+name);
			}
		}
	}
	
	public void dropReportJS(int index){
		if(child) dropReportJS(index,window);
		else{
			for(int i=0; i<windows.size(); i++){
				dropReportJS(index,windows.get(i));
			}
		}
	}

	private native void dropReportJS(int index, JavaScriptObject win)/*-{
		win.targetName=$wnd.name; win.repdroprec(index);
	}-*/;

	/**
	 * Numbers are assigned by position rather than relayed. The parent shows 1 and the child at
	 * list position i shows i+2, so three children show 2, 3 and 4. Any num not above 0 hides
	 * numbers everywhere, and the sender is not skipped.
	 */
	public void toggleWindowNumber(int num, String name){
		if(child) mView.toggleWindowNumber(num,true);
		else {
			if(num>0)mView.toggleWindowNumber(1,true);
			else mView.toggleWindowNumber(-1,true);
			for(int i=0; i<windows.size(); i++){
				if(num>0) toggleWindowNumberJS(i+2,windows.get(i));
				else toggleWindowNumberJS(num,windows.get(i));
			}
		}
	}
	
	public void toggleWindowNumberJS(int num){
		if(child) toggleWindowNumberJS(num,window);
		else{
			for(int i=0; i<windows.size(); i++){
				if(num>0) toggleWindowNumberJS(i+2,windows.get(i));
				else toggleWindowNumberJS(num,windows.get(i));
			}
		}
	}
	
	private native void toggleWindowNumberJS(int num, JavaScriptObject win)/*-{
		win.targetName=$wnd.name; win.mToggleWindowNumber(num);
	}-*/;
	
	public void toggleLogin(boolean login, String name){
		if(child) mViewer.toggleLogin(login,true);
		else {
			mViewer.toggleLogin(login,true);
			for(int i=0; i<windows.size(); i++){
				if(getName(windows.get(i)).equals(name)) continue;
				toggleLoginJS(login,windows.get(i));
			}
		}
	}
	
	public void toggleLoginJS(boolean login){
		if(child) toggleLoginJS(login,window);
		else{
			for(int i=0; i<windows.size(); i++){
				toggleLoginJS(login,windows.get(i));
			}
		}
	}
	
	private native void toggleLoginJS(boolean login, JavaScriptObject win)/*-{
		win.targetName=$wnd.name; win.tLogin(login);
	}-*/;
	
	public void tickle(String name){
		if(child) mViewer.tickle(true);
		else {
			mViewer.tickle(true);
			for(int i=0; i<windows.size(); i++){
				if(getName(windows.get(i)).equals(name)) continue;
				tickleJS(windows.get(i));
			}
		}
	}
	
	public void tickleJS(){
		if(child) tickleJS(window);
		else{
			for(int i=0; i<windows.size(); i++){
				tickleJS(windows.get(i));
			}
		}
	}
	
	private native void tickleJS(JavaScriptObject win)/*-{
		win.targetName=$wnd.name; win.tickle();
	}-*/;
	
	
	public void preformLink(int type, Object tile, String name){
		ERTileView t = (ERTileView)tile;
		if(child) mView.preformLink(t,type,true);
		else {
			mView.preformLink(t,type,true);
			for(int i=0; i<windows.size(); i++){
				if(getName(windows.get(i)).equals(name)) continue;
				preformLinkJS(type,tile,windows.get(i));
			}
		}
	}
	
	public void preformLinkJS(int type,Object tile){
		if(child) preformLinkJS(type,tile,window);
		else{
			for(int i=0; i<windows.size(); i++){
				preformLinkJS(type,tile,windows.get(i));
			}
		}
	}
	
	private native void preformLinkJS(int type, Object tile, JavaScriptObject win)/*-{
		win.targetName=$wnd.name; win.linkIn($wnd.serialize(tile),type,1);
	}-*/;
	
	/**
	 * Returns true as soon as this window, or any child other than the sender, answers true;
	 * children are asked synchronously through otherLocal.
	 */
	public boolean isOtherLocalizer(Object tile, String name){
		ERTileView t = (ERTileView)tile;
		if(child) return mView.isOtherLocalizer(t,true);
		else {
			if(mView.isOtherLocalizer(t,true))return true;
			for(int i=0; i<windows.size(); i++){
				if(getName(windows.get(i)).equals(name)) continue;
				if(isOtherLocalizerJS(tile,windows.get(i)))return true;
			}
		}
		return false;
	}
	
	public boolean isOtherLocalizerJS(Object tile){
		if(child) return isOtherLocalizerJS(tile,window);
		else{
			for(int i=0; i<windows.size(); i++){
				if(isOtherLocalizerJS(tile,windows.get(i)))return true;
			}
		}
		return false;
	}
	
	private native boolean isOtherLocalizerJS(Object tile, JavaScriptObject win)/*-{
		win.targetName=$wnd.name; return win.otherLocal($wnd.serialize(tile));
	}-*/;
	
	public void CheckForLocalizer(Object tile, String name){
		ERTileView t = (ERTileView)tile;
		if(child) mView.CheckForLocalizer(t,true);
		else {
			mView.CheckForLocalizer(t,true);
			for(int i=0; i<windows.size(); i++){
				if(getName(windows.get(i)).equals(name)) continue;
				CheckForLocalizerJS(tile,windows.get(i));
			}
		}
	}
	
	public void CheckForLocalizerJS(Object tile){
		if(child) CheckForLocalizerJS(tile,window);
		else{
			for(int i=0; i<windows.size(); i++){
				CheckForLocalizerJS(tile,windows.get(i));
			}
		}
	}
	
	private native void CheckForLocalizerJS(Object tile, JavaScriptObject win)/*-{
		win.targetName=$wnd.name; win.chkLoc($wnd.serialize(tile));
	}-*/;
	
	/**
	 * A child removes the study from its view and signals the viewer; the parent removes it from
	 * both view and viewer before relaying.
	 */
	public void dropStudyIE(Object sid, String name){
		String t = (String)sid;
		if(child){ mView.dropStudy(t); mViewer.studiesChanged(); }
		else {
			mView.dropStudy(t);
			mViewer.dropStudy(t);
			for(int i=0; i<windows.size(); i++){
				if(getName(windows.get(i)).equals(name)) continue;
				dropStudyIEJS(sid,windows.get(i));
			}
		}
	}
	
	/**
	 * The parent drops the study from its viewer, not its view, then tells each child.
	 */
	public void dropStudyIEJS(Object sid){
		if(child) dropStudyIEJS(sid,window);
		else{
			mViewer.dropStudy((String)sid);
			for(int i=0; i<windows.size(); i++){
				dropStudyIEJS(sid,windows.get(i));
			}
		}
	}
	
	private native void dropStudyIEJS(Object sid, JavaScriptObject win)/*-{
		win.targetName=$wnd.name; win.dropStudyIE(sid);
	}-*/;
	
	public void clearDocIE(){ mViewer.clearDoc(); }
	
	private native void clearDocIEJS(JavaScriptObject win)/*-{
		win.clearDocIE();
	}-*/;
	
	/**
	 * Loads the study list here; only an IE parent forwards it to its children.
	 */
	public void loadDocIE(String list){
		mViewer.loadStudiesHttpChild(list);
		if(!child && isIE()) loadDocChildren(list);
	}
	
	private native void loadDocIEJS(String list, JavaScriptObject win)/*-{
		win.loadDocIECall(list);
	}-*/;
	
	public void addStudyIE(Object url, String name){
		String t = (String)url;
		if(child){
			mViewer.LoadStudyHTTP(t);
		}
		else {
			mViewer.LoadStudyHTTP(t);
			// Outside IE the children are told once the study is in the document they share.
			for(int i=0; isIE() && i<windows.size(); i++){
				if(getName(windows.get(i)).equals(name)) continue;
				addStudyIEJS(url,windows.get(i));
			}
		}
	}
	
	public void addStudyIEJS(Object url){
		if(child) addStudyIEJS(url,window);
		else {
			for(int i=0; i<windows.size(); i++){
				addStudyIEJS(url,windows.get(i));
			}
		}
	}
	
	// A child still starting has no loadStudy yet; it takes the studies as they are then.
	private native void addStudyIEJS(Object url, JavaScriptObject win)/*-{
		if(win.loadStudy){ win.targetName=$wnd.name; win.loadStudy(url); }
	}-*/;
	
	private native JavaScriptObject getOpenerWindow()/*-{
		return $wnd.opener;
	}-*/;
	
	/**
	 * Functions other windows call on this window. targetName, which the caller sets to its own
	 * window name, is passed as the origin name used to skip the sender when rebroadcasting.
	 */
	private native void addCommunicationFunctions(EPVWindowManager manager)/*-{
		// targetName is taken once, so a later call from the host page has no sender.
		var senderName = function(w){ var n = w.targetName; w.targetName = null; return n; };
		$wnd.keyImageOff = function(){manager.@com.calretro.epvweb.client.EPVWindowManager::keyImageOff()();}
		$wnd.openKeyImage = function(imageID, keyimagemode) { manager.@com.calretro.epvweb.client.EPVWindowManager::openKeyImage(Ljava/lang/String;Z)(imageID,keyimagemode);}
		$wnd.openSeries = function(seriesID){ manager.@com.calretro.epvweb.client.EPVWindowManager::openSeries(Ljava/lang/String;)(seriesID); }
		$wnd.inactivate = function(b){ manager.@com.calretro.epvweb.client.EPVWindowManager::inactivate(Z)(b); }
		$wnd.takeAnnotationIE = function(im){ manager.@com.calretro.epvweb.client.EPVWindowManager::shareAnnotationIE(Ljava/lang/Object;Ljava/lang/String;)(im,senderName(this)); }
		$wnd.clearDocIE = function(){ manager.@com.calretro.epvweb.client.EPVWindowManager::clearDocIE()(); }
		$wnd.dropStudyIE = function(sid){ manager.@com.calretro.epvweb.client.EPVWindowManager::dropStudyIE(Ljava/lang/Object;Ljava/lang/String;)(sid,senderName(this)); }
		$wnd.loadStudy = function(url){ manager.@com.calretro.epvweb.client.EPVWindowManager::addStudyIE(Ljava/lang/Object;Ljava/lang/String;)(url,senderName(this)); }
		$wnd.chkLoc = function(tile){ manager.@com.calretro.epvweb.client.EPVWindowManager::CheckForLocalizer(Ljava/lang/Object;Ljava/lang/String;)(tile,senderName(this)); }		
		$wnd.otherLocal = function(tile){ return manager.@com.calretro.epvweb.client.EPVWindowManager::isOtherLocalizer(Ljava/lang/Object;Ljava/lang/String;)(tile,senderName(this)); }
		$wnd.repaddrec = function(obj){ manager.@com.calretro.epvweb.client.EPVWindowManager::addReport(Ljava/lang/Object;Ljava/lang/String;)($wnd.unserialize(obj),senderName(this)); }
		$wnd.repdroprec = function(index){ manager.@com.calretro.epvweb.client.EPVWindowManager::dropReport(ILjava/lang/String;)(index,senderName(this)); }
		$wnd.linkIn = function(link,sender){ manager.@com.calretro.epvweb.client.EPVWindowManager::preformLink(ILjava/lang/Object;Ljava/lang/String;)(sender,$wnd.unserialize(link),senderName(this)); }
		$wnd.tickle = function(){ manager.@com.calretro.epvweb.client.EPVWindowManager::tickle(Ljava/lang/String;)(senderName(this)); }
		$wnd.tLogin = function(login){ manager.@com.calretro.epvweb.client.EPVWindowManager::toggleLogin(ZLjava/lang/String;)(login,senderName(this)); }
		$wnd.mToggleWindowNumber = function(num){ manager.@com.calretro.epvweb.client.EPVWindowManager::toggleWindowNumber(ILjava/lang/String;)(num, senderName(this)); }

		$wnd.newLayout = function(layout){ manager.@com.calretro.epvweb.client.EPVWindowManager::makeLayout(Ljava/lang/Object;Ljava/lang/Object;)($wnd.unserialize(layout[0]),$wnd.unserialize(layout[1])); }
		$wnd.makeLayoutTargeted = function(layout,child){ manager.@com.calretro.epvweb.client.EPVWindowManager::makeLayoutTargeted(Ljava/lang/Object;I)($wnd.unserialize(layout),child); }

		
		$wnd.SeriesSelectorView = function(){ manager.@com.calretro.epvweb.client.EPVWindowManager::SeriesSelectorView()(); };

		$wnd.takeDoc = function(doc){ manager.@com.calretro.epvweb.client.EPVWindowManager::distributeNewDoc(Ljava/lang/Object;)($wnd.unserialize(doc)); };
		$wnd.getLayoutsJS_copy = function(){ return $wnd.serialize(manager.@com.calretro.epvweb.client.EPVWindowManager::getLayouts()()); }
		$wnd.getLayoutsDescsJS_copy = function(){ return $wnd.serialize(manager.@com.calretro.epvweb.client.EPVWindowManager::getLayoutsDescs()()); }
		$wnd.getMyWindowsJS = function(){ return $wnd.serialize(manager.@com.calretro.epvweb.client.EPVWindowManager::getMyWindows()()); }
		$wnd.getCurrentWindowJS = function(){ return $wnd.serialize(manager.@com.calretro.epvweb.client.EPVWindowManager::getCurrentWindow()()); }
		$wnd.repMS = function(){ manager.@com.calretro.epvweb.client.EPVWindowManager::redoMonitorSelector()(); }		
		$wnd.CKMS = function(){ return manager.@com.calretro.epvweb.client.EPVWindowManager::haveMonitorSelect()(); }
		$wnd.loadLayout = function(name) { manager.@com.calretro.epvweb.client.EPVWindowManager::loadLayout(Ljava/lang/Object;)(name) }
		$wnd.saveLayout = function(name) { manager.@com.calretro.epvweb.client.EPVWindowManager::saveLayout(Ljava/lang/Object;)(name) }
		
		$wnd.applyHanging = function(){ manager.@com.calretro.epvweb.client.EPVWindowManager::applyHanging(Ljava/lang/String;)(senderName(this));  }

		$wnd.parentLog = function(log){ manager.@com.calretro.epvweb.client.EPVWindowManager::parentLog(Ljava/lang/Object;Ljava/lang/String;)(log,senderName(this)); }
		$wnd.getSettingsCall = function(){ return manager.@com.calretro.epvweb.client.EPVWindowManager::getSettings()(); }
		$wnd.updateSettings = function(settings){ manager.@com.calretro.epvweb.client.EPVWindowManager::updateSettings(Ljava/lang/Object;Ljava/lang/String;)(settings,senderName(this)); }
		$wnd.newLoc = function(url){ manager.@com.calretro.epvweb.client.EPVWindowManager::overwriteWindow(Ljava/lang/String;)(url); }
		$wnd.loadDocIECall = function(list){ manager.@com.calretro.epvweb.client.EPVWindowManager::loadDocIE(Ljava/lang/String;)(list); }
		$wnd.byebye = function(){ manager.@com.calretro.epvweb.client.EPVWindowManager::byebye()(); }

	}-*/;
	
	/**
	 * Writes a child's log line into the parent's client log, prefixed with the sender's window
	 * name.
	 */
	public void parentLog(Object s, String name){
		mViewer.clientLog(name+": "+(String)s);
	}
	
	private native void parentLogJS(Object s, JavaScriptObject win)/*-{ win.targetName=$wnd.name; win.parentLog(s); }-*/;
	
	/**
	 * From a child, sends the line to the opener's parentLog.
	 */
	public void parentLogJS(Object s){ parentLogJS(s,window); }	
	
	public void inactivate(boolean b){ mViewer.m_bLoggedOut=b; }
	
	/**
	 * Parent side: marks every child logged out, or back in, through its inactivate function.
	 */
	public void inactivateJS(boolean b){ 
		for(int i=0; i<windows.size(); i++){
			inactivateJS(windows.get(i),b);
		}
	}
	
	public native void inactivateJS(JavaScriptObject win, boolean b)/*-{ return win.inactivate(b); }-*/;
	
	/**
	 * Opens a child as a plain full window with no size or position. The number is reserved from
	 * getIndex, and its document state is reset with lostChild before the open.
	 */
	private void openWindowHandheld(String query){
		String name;
		String url;
		int index = getIndex();
		mViewer.erdoc.lostChild(index);
		if(!mViewer.BASE_EMBEDDED) url =  "/EPVWeb/EPVWeb.jsp?cChild=1&"+query;
		else url =  "/Evo/?cChild=1&"+query;
		if(isIE()){
			// In IE the query is spliced into this page's own URL; for example, page.jsp?x=1 with
			// query cSeriesID=5 becomes page.jsp?cSeriesID=5&cChild=1&x=1.
			if(!mViewer.BASE_EMBEDDED) url = mViewer.getUrl().substring(0,mViewer.getUrl().indexOf("?")+1)+query+"&cChild=1&"+mViewer.getUrl().substring(mViewer.getUrl().indexOf("?")+1);
			else url =  "/Evo/?cChild=1&"+query+"&batchUrl="+URL.encodeQueryString(mViewer.getEPServBatchUrl());
		}							
		name = "EPVWebViewerChild_"+index;
		JavaScriptObject win = openWindowHandheld(url,name);
		// With popups blocked nothing is recorded, so childcount stays as it was.
		if(win==null){
			Window.alert("This website requires popups to be enabled!");
			return ;
		}
			
		windows.add(win);
		childcount++;
	}
	private native JavaScriptObject openWindowHandheld(String url, String name)/*-{
		return $wnd.open(url,name);
	}-*/;
		
	public void openSeries(String seriesID){
		mView.GoTo(null, seriesID, null);
		return;
	}
	/**
	 * With no children, opens one that shows the series: through windowRequest on desktop, or as a
	 * full window on handheld. Otherwise every open child is told to go to the series. On
	 * handheld, nameless entries are pruned first so that childcount counts only named windows.
	 */
	public void openSeriesJS(String seriesID){
		if(isHandheld()) cleanupChildren();
		if(childcount==0){
			if(!isHandheld() && ERSettings.ENABLE_WINDOW_OPEN){
				windowRequest(-1,"cSeriesID="+seriesID);
			}
			else{
				openWindowHandheld("cSeriesID="+seriesID);
			}
		}
		else{
			for(int i=0; i<windows.size(); i++){ openSeriesJS(windows.get(i),seriesID); }
		}
		return;
	}
	/**
	 * Makes the same choice as openSeriesJS; a new child opens at study position 0 on the key
	 * image.
	 */
	public void openKeyImageJS(String imageID, boolean keyimagemode){
		if(isHandheld()) cleanupChildren();
		if(childcount==0){
			if(!isHandheld() && ERSettings.ENABLE_WINDOW_OPEN){
				windowRequest(-1,"cStudyPOS=0&cKeyImage="+imageID);
			}
			else{
				openWindowHandheld("cStudyPOS=0&cKeyImage="+imageID);
			}
		}
		else{
			for(int i=0; i<windows.size(); i++){ openKeyImageJS(windows.get(i),imageID,keyimagemode); }
		}
		return;
	}
	public void openKeyImage(String imageID, boolean keyimagemode){
		mViewer.m_bKeyImageViewMode=keyimagemode;
		mView.GoToKeyImage(imageID);
	}
	private native void openSeriesJS(JavaScriptObject win, String seriesID)/*-{ win.openSeries(seriesID); }-*/;
	private native void openKeyImageJS(JavaScriptObject win, String imageID, boolean keyimagemode)/*-{ return win.openKeyImage(imageID, keyimagemode); }-*/;
	public void keyImageOffJS(){
		mViewer.ChannelControl(1234, 0, " keyImageOffJS() call, child:"+child+" size:"+windows.size());
		if(child) keyImageOffJS(window);
		else {
			for(int i=0; i<windows.size(); i++) { 
				keyImageOffJS(windows.get(i));
				mViewer.ChannelControl(1234, 0, "telling keyImageOffJS("+i+")");
			}
		}
	}
	private native void keyImageOffJS(JavaScriptObject win)/*-{ return win.keyImageOff(); }-*/;
	/**
	 * Leaves key image mode and restores the layout; the parent then tells every child, the sender
	 * included, to do the same.
	 */
	public void keyImageOff(){
		mViewer.ChannelControl(1234, 0, " keyImageOff() call");
		mViewer.m_bKeyImageViewMode=false;
		mView.restoreLayout();
		if(!child){
			for(int i=0; i<windows.size(); i++) { 
				keyImageOffJS(windows.get(i));
				mViewer.ChannelControl(1234, 0, "telling keyImageOffJS("+i+")");
			}
		}
	}
	public void SeriesSelectorView(){
		mView.SeriesSelectorView();
	}
	public void SeriesSelectorViewJS(){
		for(int i=0; i<windows.size(); i++) {
			SeriesSelectorViewJS(windows.get(i));
		}
	}
	private native void SeriesSelectorViewJS(JavaScriptObject win)/*-{
		 return win.SeriesSelectorView();
	}-*/;
	
	/**
	 * Asks the opener to save the layout under name, which there becomes code 23.
	 */
	public void saveLayoutJS(Object name){
		saveLayoutJS(name,window);
	}
	
	public void saveLayout(Object name){
		mViewer.ChannelControl(23, 0, name);
	}
	
	private native void saveLayoutJS(Object name, JavaScriptObject win)/*-{
		win.saveLayout(name);			
	}-*/;
	
	/**
	 * Asks the opener to load the named layout, which there becomes code 24.
	 */
	public void loadLayoutJS(Object name){
		loadLayoutJS(name,window);
	}
	
	public void loadLayout(Object name){
		mViewer.ChannelControl(24, 0, name);
	}
	
	private native void loadLayoutJS(Object name, JavaScriptObject win)/*-{
		win.loadLayout(name);			
	}-*/;
	
	public void applyHangingJS(){
		if(child) applyHangingJS(window);
		else{
			mView.makeHangingPairing();
			for(int i=0; i<windows.size(); i++) applyHangingJS(windows.get(i));
		}
	}
	
	public void applyHanging(String name){
		if(child) mView.makeHangingPairing();
		else{
			mView.makeHangingPairing();
			for(int i=0; i<windows.size(); i++) {
				if(getName(windows.get(i)).equals(name)) continue;
				applyHangingJS(windows.get(i));
			}
		}
	}
	
	private native void applyHangingJS(JavaScriptObject win)/*-{
		win.targetName=$wnd.name; win.applyHanging();
	}-*/;
	
	/**
	 * Sends the parent's document, serialized, to every child that has already installed takeDoc;
	 * a child still loading is skipped.
	 */
	public void distributeNewDocJS(Object doc){
		mViewer.clientLog("distributing new doc");
		for(int i=0; i<windows.size(); i++) distributeNewDocJS(windows.get(i),doc);
	}
	
	private native void distributeNewDocJS(JavaScriptObject win, Object doc)/*-{
		if(win.takeDoc) win.takeDoc($wnd.serialize(doc));
	}-*/;
	
	/**
	 * Replaces this viewer's document with the received one and redraws it.
	 */
	public void distributeNewDoc(Object doc){
		mViewer.clientLog("recieved new doc");
		mViewer.erdoc=(ERDocClient)doc;
		mViewer.showDoc();
	}
	
	/**
	 * Outside IE a child shows its parent's document, and asks for its download priorities there
	 * under its own window number.
	 */
	public void takeParentDoc(){
		ERDoc.CurrentWindow = getID();
		distributeNewDoc(getDocJS(window));
	}
	
	/**
	 * Calls the opener's getDocCall and unserializes the result with this page's unserialize.
	 */
	private native Object getDocJS(JavaScriptObject win)/*-{
		return $wnd.unserialize(win.getDocCall());
	}-*/;
	
	/**
	 * A child's view asking for download priorities in the parent's document (type 0 the
	 * selector's, 1 an image's) has the parent set them, under the child's window number, so the
	 * parent downloads first what any window shows. False where this window sets them itself.
	 */
	static boolean viewPrioritiesJS(int type, int nStudy, int a, int b){
		if(!child || isIE()) return false;
		viewPrioritiesJS(type, nStudy, a, b, ERDoc.CurrentWindow);
		return true;
	}
	
	private static native void viewPrioritiesJS(int type, int nStudy, int a, int b, int windowNumber)/*-{
		$wnd.opener.viewPriorities(type, nStudy, a, b, windowNumber);
	}-*/;
	
	/**
	 * Runs with ERDoc.CurrentWindow set to the asking child's number, then resets it to 0, the
	 * parent's own number as getID returns it. This way the parent's own later requests are not
	 * counted for the child.
	 */
	public void viewPriorities(int type, int nStudy, int a, int b, int windowNumber){
		ERDoc.CurrentWindow = windowNumber;
		if(type==0) mViewer.erdoc.SelectorViewPriorities(nStudy, a, b);
		else mViewer.erdoc.ImageViewPriorities(nStudy, a, b);
		ERDoc.CurrentWindow = 0;
	}
	
	private native JavaScriptObject openWindow(String url, String name, int sx, int sy, int px, int py) /*-{
		return $wnd.open(url,name,'width='+sx+',height='+sy+',left='+px+',top='+py);
	}-*/;
	
	
	private native boolean isClosedJS(JavaScriptObject win) /*-{
		return win.closed;
	}-*/;
	
	/**
	 * Number of children opened and not yet closed. Child windows read it through the
	 * windows.length getter, and openWindow stops at 3.
	 */
	static int childcount = 0;
	/**
	 * A single request held while monitors are detected; a newer request replaces it.
	 */
	private int m_nPendingRequest;
	private String m_strPendingRequest;
	public boolean m_bRequestPending=false;


	/**
	 * Layout waiting for detection; windowRequestPending applies it in preference to a held window
	 * request.
	 */
	private EPVWebLayoutSetup m_PendingLayout = null;
	public void windowRequestPending(){
		EPVWebViewer.jsConsoleLog("Window Request was pending");
		// Cleared before the replay, so a request that has to wait again can set it anew.
		m_bRequestPending=false;
		if(m_PendingLayout!=null){
			makeLayoutParent(m_PendingLayout);
			m_PendingLayout=null;
		}
		else windowRequest(m_nPendingRequest, m_strPendingRequest);
	}
	/**
	 * Children are dropped from the end because each dropChild removes its entry through
	 * windowClosing, which would shift the later indices.
	 */
	private void resetLayout(){
		mView.Reset();
		mViewer.clientLog("resetLayout call, windows.size:"+windows.size());
		for(int i=windows.size()-1; i>=0; i--){
			dropChild(windows.get(i));
		}
		mViewer.clientLog("Layout Reseted");
	}
/**
 * Writes each row's numbers, each followed by |, with one row per line; rows [0] and [2,2] give 0|
 * and 2|2|.
 */
private void logLayout(int i, ERArray<int[]> list){		
	String s= "layout number "+i+":\n";
	for(int j=0; j<list.size(); j++){
		for(int k=0; k<list.get(j).length; k++){
			s = s.concat(list.get(j)[k]+"|");
		}
		s = s.concat("\n");
	}	
	mViewer.clientLog(s);
}
/**
 * A child forwards the layout and target to the parent; the parent applies or forwards it at once.
 */
public void makeLayoutTargetedJS(Object layout, int target){
	if(child) makeLayoutTargetedJS(layout, target,window);
	else makeLayoutTargeted(layout, target);
}
private native void makeLayoutTargetedJS(Object layout, int target,JavaScriptObject win)/*-{
	win.makeLayoutTargeted(layout,target);
}-*/;

/**
 * target 0 or -2 applies the layout here. A single row [1234, a, b] is the short form passed to
 * doGrid(a, b). Any other target number forwards to windows.get(target-1) with -2, so the receiver
 * applies it locally.
 */
public void makeLayoutTargeted(Object layout,int target){
	if(target==0||-2==target){
		ERArray<int[]> l = (ERArray<int[]>)layout;
		if (l.size()==1&&l.get(0).length==3&&l.get(0)[0]==1234){
			mView.doGrid(l.get(0)[1],l.get(0)[2]);
		} else mView.doGridVersion2(l);
	}
	else makeLayoutTargetedJS(layout,-2,windows.get(target-1));
}

/**
 * Layout 0 is applied to the parent itself, and layout i to the child at windows position i-1.
 * Where no such child exists, one is opened with the layout in its URL; children beyond the
 * layout's count are closed.
 */
private void makeLayoutParent(EPVWebLayoutSetup layout){
	mViewer.clientLog("makeLayoutParent");
		ERArray<int[]> tlay = new ERArray<int[]>(layout.getLayout(0));
		logLayout(0,tlay);
		mView.makeLayout(tlay, new ERArray<String>(layout.getLayoutDescs(0)));
		if(!ERSettings.ENABLE_WINDOW_OPEN) return;
		for(int i=1; i<layout.l_size(); i++){
			tlay = new ERArray<int[]>(layout.getLayout(i));
			// The first row holds the layout type.
			int type = tlay.get(0)[0];
			JavaScriptObject childWin;
			try {childWin = windows.get(i-1);} catch(IndexOutOfBoundsException e) {childWin=null;}
			if(childWin!=null) {
				mViewer.clientLog("before makeLayoutJS");
				makeLayoutJS(childWin,tlay,new ERArray<String>(layout.getLayoutDescs(i))); continue;
			}
			else{
				// URL form of the layout. For type 0 it takes the rows and columns from row 1, so
				// row [2,3] gives cLayout=0|2|3; other types take four numbers per row, each
				// followed by |.
				String s = "cLayout="+type+"|";
				if(type==0) s = s.concat(tlay.get(1)[0]+"|"+tlay.get(1)[1]);
				else{
					for(int j=1; j<tlay.size(); j++){
						s = s.concat(tlay.get(j)[0]+"|"+tlay.get(j)[1]+"|"+tlay.get(j)[2]+"|"+tlay.get(j)[3]+"|");
					}
				}
				
				String d = "";
				// Each description is followed by @@, so A and B give A@@B@@; the result is then
				// encoded as a path segment.
				for(int j=0; j<layout.getLayoutDescs(i).size(); j++) d +=layout.getLayoutDescs(i).get(j)+"@@";
				
				d = URL.encodePathSegment(d);
				d = "cDescs="+d;
				// Opens nothing when three children are already open or no monitor slot is free.
				openWindow(s,d);				
			}			
		}
		// Surplus count, e.g. 3 children and l_size() 3 (parent plus 2) gives dif 1. Each pass
		// closes and removes one surplus entry, from the last.
		for(int dif = windows.size()-(layout.l_size()-1); dif>0; dif--) dropChild(windows.get(layout.l_size()-2+dif));		
	}

	/**
	 * Child side of makeLayoutJS: applies the layout and descriptions, clears the logged-out state
	 * and turns Loading off.
	 */
	public void makeLayout(Object layout, Object descs){
		mViewer.clientLog("makeLayout call");	
		mViewer.clientLog("child"+child+" layout call:"+((ERArray<int[]>)layout).size());

		mView.makeLayout((ERArray<int[]>)layout, (ERArray<String>)descs);
		mViewer.m_bLoggedOut=false;
		mView.Loading(false);
	}
	
	/**
	 * Delivers the layout through the page's mlWrap function, which receives the child window.
	 */
	private native void makeLayoutJS(JavaScriptObject win, Object layout, Object descs)/*-{
		$wnd.mlWrap(win,layout,descs);
	}-*/;
	
	/**
	 * Handheld devices ignore layout requests. Without known monitors the layout waits and
	 * detection starts; newWindow replays it through windowRequestPending when the chain ends.
	 */
	public void layoutRequest(EPVWebLayoutSetup layout){
		if(isHandheld()) return;
		if(m_bMonitorsDetected||!ERSettings.ENABLE_WINDOW_OPEN) makeLayoutParent(layout);
		else{
			m_bRequestPending = true;
			m_PendingLayout = layout;
			getWindows();
		}
	}
	private native void windowRequestJS(JavaScriptObject win, int nP, String strP)/*-{
		$wnd.windowRequest(win, nP, strP);
	}-*/;	
	/**
	 * Request codes: -1 opens a child with strP as its query, and 0 loads strP in this window. -2
	 * drops the first three |-separated fields and opens a child with the rest, so a|b|c|cX=1
	 * gives cX=1. A positive n sends strP to child n through newLoc. Other codes, such as -3 from
	 * redetect, only start detection while monitors are unknown.
	 */
	void windowRequest(int nP, String strP){			
		if(child){
			// A child hands the request, with its opener, to this page's windowRequest function.
			windowRequestJS(window,nP,strP);
			return;
		}		
		EPVWebViewer.jsConsoleLog("Request:"+nP+"|"+strP);
		if(m_bMonitorsDetected){
			if(nP==-1) openWindow(strP,"");
			else if(nP==0) overwriteWindow(strP);
			else if(nP==-2){
				strP=strP.substring(strP.indexOf("|")+1);
				strP=strP.substring(strP.indexOf("|")+1); 
				strP=strP.substring(strP.indexOf("|")+1); 
				
				openWindow(strP,"");
			}
			else if(nP>0) overwriteWindowJS(strP, windows.get(nP-1));	
		}
		else {
			// The request is stored after detection starts and is replayed by newWindow through
			// windowRequestPending when the chain ends.
			getWindows();
			m_nPendingRequest = nP;
			m_strPendingRequest = strP;
			m_bRequestPending=true;
			EPVWebViewer.jsConsoleLog("Window Request set as pending");			
		}
	}
	
	
	
	
	
	/**
	 * Caps the children at three and takes the view's next free monitor slot; if either limit is
	 * hit, the call returns without opening anything.
	 */
	void openWindow(String strP, String strP2){
		if(childcount==3) return;		
		MyWindow mw = mView.getFreeWindow();	
		if(mw == null) return;
		openWindow(strP,strP2,mw);
	}
	/**
	 * Builds the child URL, opens the child on the monitor slot, and records the reserved index
	 * on that slot.
	 */
	void openWindow(String strP,String strP2, MyWindow slot){
		if(slot==null) return;
		String url;
		String name;
		EPVWebViewer.jsConsoleLog("opening child at x:"+slot.px+" y:"+slot.py);
		int index = getIndex();
		mViewer.erdoc.lostChild(index);
		if(!mViewer.BASE_EMBEDDED) url = "/EPVWeb/EPVWeb.jsp?cChild=1&"+strP;
		else url = "/Evo/?cChild=1&"+strP;
		if(isIE()){
			if(!mViewer.BASE_EMBEDDED) url = mViewer.getUrl().substring(0,mViewer.getUrl().indexOf("?")+1)+strP+"&cChild=1&"+mViewer.getUrl().substring(mViewer.getUrl().indexOf("?")+1);
			else url =  "/Evo/?cChild=1&"+strP+"&batchUrl="+URL.encodeQueryString(mViewer.getEPServBatchUrl());
		}							
		// Strips the trailing & left when strP is empty, so ?cChild=1& becomes ?cChild=1, before
		// strP2 is appended.
		if(url.endsWith("&"))url=url.substring(0, url.length()-1);
		if(!strP2.equals("")) url+="&"+strP2;
		name = "EPVWebViewerChild_"+index;
		JavaScriptObject win;
		// Most browsers open the child at 640 by 480 at the slot's corner. IE and Iceweasel get
		// the slot's full size, with the x position scaled from device to CSS pixels.
		if(!isIE() && !isIceweasel()) win = openWindow(url,name,640,480,slot.px,slot.py);
		else{
			EPVWebViewer.jsConsoleLog("IE or Iceweasel openwindow");
			win = openWindow(url,name,slot.sx,slot.sy,Math.round(slot.px/getDevicePixelRatio()),slot.py);
		}
		// A blocked popup leaves the slot free and records nothing, so getIndex finds the same
		// number free next time.
		if(win== null) return;
		windows.add(win);
		for(int i=0; i<windows.size(); i++){
			if(windows.get(i).equals(win)){
				// slot.index ties the monitor slot to the child's number; makeMonitorSetup reads
				// it to mark the slot as occupied.
				slot.index=index;
				break;
			}
		}
		slot.free=false;
		childcount++;
	}
	/**
	 * Closes this window; the parent calls it on a child through closeChild.
	 */
	public native void byebye()/*-{
		$wnd.close();
	}-*/;
	
	public static boolean m_bParentClosing=false;	
	/**
	 * m_bParentClosing is set before the loop so that close callbacks from the children leave the
	 * list unchanged while it is walked; the list is cleared at the end.
	 */
	public void byebyeParent(){
		m_bParentClosing=true;
		for(int i=0; i<windows.size(); i++){
			closeChild(windows.get(i));
		}
		windows.clear();
	}
	/**
	 * Closes a child from here. Its entry and bookkeeping go through windowClosing first, because
	 * the child's close callback does not come when a script closes the window.
	 */
	private void dropChild(JavaScriptObject win){
		windowClosing(getName(win));
		closeChild(win);
	}
	/**
	 * Lets the child close itself through its byebye; if that call throws, the window is closed
	 * from here instead.
	 */
	private native void closeChild(JavaScriptObject win)/*-{
		try{win.byebye();}catch(error){win.close();};
	}-*/;
	
	private native String getMyName()/*-{
		return $wnd.name;
	}-*/;
	
	/**
	 * Returns the number after the underscore of this window's name, so EPVWebViewerChild_2 gives
	 * 2; any other or empty name, as in the parent, gives 0.
	 */
	public int getID(){
		String n = getMyName();
		EPVWebViewer.jsConsoleLog("MyName: "+n);
		if(n==null || n=="") return 0;
		if(n.indexOf("EPVWebViewerChild_")==-1) return 0;
		return Integer.parseInt(n.substring(n.indexOf("_")+1));
	}
	
	/**
	 * A child reads the parent's childcount through the windows.length getter the parent
	 * installed.
	 */
	public int getChildCount(){
		if(!child) return childcount;
		else return getChildCountJS(window);
	}
	private native int getChildCountJS(JavaScriptObject win)/*-{
		return win.windows.length;
	}-*/;
	
	/**
	 * A url starting with | is placed into the current layout; anything else resets the view and
	 * goes there.
	 */
	public void overwriteWindow(String url){
		if(!url.startsWith("|")){
			mView.Reset();
			mView.GoTo(url);
		}
		else mView.GoToInLayout(url);
	}
	private native void overwriteWindowJS(String url, JavaScriptObject win)/*-{
		win.newLoc(url);
	}-*/;
	
	
	/**
	 * Saves the current monitor list under the browser key. The call is asynchronous and its
	 * result is only logged, so the END log line is written before the callback runs.
	 */
	public void saveSetup(){
		EPVWebMonitorSetup save = makeMonitorSetup();
		EPVWebViewer.jsConsoleLog("saveSetup START|"+m_sBrowser);
		EPVWebViewer.getMonitorService().saveSetup(m_sBrowser, save, new AsyncCallback<Void>(){

			@Override
			public void onSuccess(Void result) {
				EPVWebViewer.jsConsoleLog("saveSetup Callback SUCCESS");
			}
			
			public void onFailure(Throwable caught){				
				caught.printStackTrace();
				EPVWebViewer.jsConsoleLog("saveSetup Callback FAILURE:"+caught);
			}			
		});
		EPVWebViewer.jsConsoleLog("saveSetup END|"+m_sBrowser);
	}
	
	/**
	 * Rebuilds the monitor list from a stored setup, taking the monitor with content 0 as the
	 * current one, and accepts it only if checkSetup says this window still fits it. A null result
	 * or a mismatch leaves monitors undetected, and probing then runs only if getSetupEPSERV asked
	 * for it. Except after a null result, a deferred default layout load follows.
	 */
	private void applySetup(EPVWebMonitorSetup result){
		if(result==null) { m_bMonitorsDetected=false; return; }
		EPVWebViewer.jsConsoleLog("applySetup USER:"+result.user);		
		MyMonitor monitor;
		for(int i=0; i<result.monitors.size(); i++){
			monitor =  result.monitors.get(i);
			mView.addWindow(monitor.width,monitor.height,monitor.left,monitor.top);
			if(monitor.content==0) {
				mView.setCurrentWindow(monitor.width,monitor.height,monitor.left,monitor.top);
			}					
		}
		int check = checkSetup();
		// checkSetup returns only 0 or 2, so acceptance here means 0.
		if(check==0||check==1) m_bMonitorsDetected=true;
		else{ 
			mView.clearWindows();
			m_bMonitorsDetected=false; 
			if(epserv_startup_getsetup) {epserv_startup_getsetup=false; getWindows(); }
		}
		if(m_bGetLayoutRequest) {m_bGetLayoutRequest=false; mViewer.ChannelControl(24, 0, "COMPUTER_DEFAULT");}
	}
	
	/**
	 * Set by getSetupEPSERV so that a failed or rejected stored setup falls back to probing.
	 */
	private boolean epserv_startup_getsetup;
	/**
	 * Set when loading the stored setup failed; getSetupEPSERV then probes directly.
	 */
	private boolean setup_failed;
	public void getSetupEPSERV(){
		if(setup_failed) getWindows();
		else{	
			epserv_startup_getsetup=true;
			getSetup();
		}
	}
	
	private boolean m_bGetLayoutRequest;
	/**
	 * Defers loading COMPUTER_DEFAULT until the monitor setup is known; getSetup or applySetup
	 * performs the load and clears the flag.
	 */
	public void getLayoutRequest(){
		m_bGetLayoutRequest=true;
	}
	
	/**
	 * If monitors are already known, this only settles a deferred layout load. Otherwise the
	 * stored setup for this browser is fetched asynchronously and handled in applySetup.
	 */
	public void getSetup(){
		if(m_bMonitorsDetected){
			if(m_bGetLayoutRequest) {m_bGetLayoutRequest=false; mViewer.ChannelControl(24, 0, "COMPUTER_DEFAULT");}
			return;
		}
		EPVWebViewer.jsConsoleLog("getSetup START|"+m_sBrowser);
		EPVWebViewer.getMonitorService().getSetup(m_sBrowser, new AsyncCallback<EPVWebMonitorSetup>(){
			@Override
			public void onSuccess(EPVWebMonitorSetup result) {
				EPVWebViewer.jsConsoleLog("getSetup Callback SUCCESS");
				applySetup(result);
			}
			
			public void onFailure(Throwable caught){
				caught.printStackTrace();
				EPVWebViewer.jsConsoleLog("getSetup Callback FAILURE:"+caught);
				setup_failed=true;
				if(epserv_startup_getsetup) {epserv_startup_getsetup=false; getWindows(); }
			}
		});
		EPVWebViewer.jsConsoleLog("getSetup END|"+m_sBrowser);
	}
	
	/**
	 * Content code per slot: 0 is the current monitor, 1 a slot holding a child, -1 a free slot,
	 * and -2 a forbidden slot, which overrides the others. If the current monitor is not in the
	 * list, it is appended with code 0 so that applySetup can restore it.
	 */
	public EPVWebMonitorSetup makeMonitorSetup(){		
		EPVWebMonitorSetup ret = new EPVWebMonitorSetup();
		ERArray<MyWindow> list = mView.getWindowsArray();
		MyWindow current = mView.getCurrentWindow(), slot;
		int c;
		for(int i=0; i<list.size(); i++){
			slot = list.get(i);
			if(slot.equals(current)) c=0;
			else if(slot.index!=-1) c=1;
			else c=-1;
			if(slot.forbidden) c=-2;
			ret.monitors.add(new MyMonitor(slot.px,slot.py,slot.sx,slot.sy,c));
		}
		boolean nocurr =true;
		for(int i=0; i< list.size(); i++){
			if(list.get(i).equals(current))nocurr=false;
		}
		if(nocurr&&current!=null) ret.monitors.add(new MyMonitor(current.px,current.py,current.sx,current.sy,0));
		
		return ret;
		
		
	}
	
	/**
	 * Parent only: forgets the monitors and starts detection through the -3 request, which has no
	 * action of its own.
	 */
	public void redetect(){
		if(child) return;
		mView.clearWindows();
		m_bMonitorsDetected=false;
		windowRequest(-3,"");
	}
		
	
	/**
	 * Screen position and inner size in CSS pixels, for this window or for a given one.
	 */
	private native int getTop(JavaScriptObject win)/*-{ return win.screenY; }-*/;	
	private native int getTop()/*-{ return $wnd.screenY; }-*/;
	
	private native int getLeft(JavaScriptObject win)/*-{ return win.screenX; }-*/;
	private native int getLeft()/*-{ return $wnd.screenX; }-*/;
	
	private native int getHeight(JavaScriptObject win)/*-{ return win.innerHeight; }-*/;
	private native int getHeight()/*-{ return $wnd.innerHeight; }-*/;
	
	private native int getWidth(JavaScriptObject win)/*-{ return win.innerWidth; }-*/;
	private native int getWidth()/*-{ return $wnd.innerWidth; }-*/;
	/**
	 * True when a and b differ by at most 1, for example 1919 and 1920.
	 */
	private boolean nearlyEqual(int a, int b){
		if(a==b) return true;
		if(a==b+1) return true;
		if(a==b-1) return true;
		return false;
	}
	/**
	 * Returns 0 when this window's top-left corner, scaled to device pixels, lies inside the
	 * stored current monitor and its inner size matches that monitor within one pixel; otherwise
	 * returns 2. For example, at ratio 1.25 a screenX of 800 becomes 1000, which must fall from px
	 * up to px+sx.
	 */
	private int checkSetup(){		
		EPVWebViewer.jsConsoleLog("checking loaded setup");
		int ret=0;
		EPVWebViewer.jsConsoleLog("geting parents position: left="+getLeft()+" top="+getTop());
		int left = (int)(getLeft()*getDevicePixelRatio());
		int top = (int)(getTop()*getDevicePixelRatio());
		MyWindow cur = mView.getCurrentWindow();
		if(left>=cur.px && left<cur.px+cur.sx && top>=cur.py && top<cur.py+cur.sy 
				&& nearlyEqual(cur.sx,(int)(getWidth()*getDevicePixelRatio())) 
				&& nearlyEqual(cur.sy,(int)(getHeight()*getDevicePixelRatio()))) ret=0;
		else ret=2;
		EPVWebViewer.jsConsoleLog("checking loaded setup result:"+ret);
		return ret;
	}
	public void clearDocChildren(){
		for(int i=0; i<windows.size(); i++) clearDocIEJS(windows.get(i));
	}
	public void loadDocChildren(String list){
		for(int i=0; i<windows.size(); i++) loadDocIEJS(list,windows.get(i));
	}
	
	/**
	 * A fresh settings object with its lists added, returned to a child through getSettingsCall.
	 */
	public Object getSettings(){
		EPVUserSettingsData ret = new EPVUserSettingsData(true);
		ret.addLists();
		return ret;
	}
	/**
	 * A child takes the settings from its opener in serialized form.
	 */
	public Object getSettingsJS(){
		return getSettingsJS(window);
	}
	private native Object getSettingsJS(JavaScriptObject win)/*-{
		return $wnd.serialize(win.getSettingsCall());
	}-*/;
	
	public void updateSettings(Object settings, String name){	
		mViewer.clientLog("updateSettings(settings,"+name+") call");
		if(child) mViewer.settingsLoaded(((EPVUserSettingsData) settings));
		else{
			mViewer.settingsLoaded((EPVUserSettingsData) settings);
			for(int i=0; i<windows.size(); i++){
				if(getName(windows.get(i)).equals(name)) continue;
				mViewer.clientLog("updateSettingsJS(settings,window) calling for "+getName(windows.get(i)));
				updateSettingsJS(settings,windows.get(i));				
			}
		}
	}
	public void updateSettingsJS(Object settings){
		mViewer.clientLog("updateSettingsJS(settings) call");
		if(child) updateSettingsJS(settings,window);
		else{
			for(int i=0; i<windows.size(); i++) updateSettingsJS(settings,windows.get(i));
		}
	}
	private native void updateSettingsJS(Object settings, JavaScriptObject win)/*-{
		win.targetName=$wnd.name; win.updateSettings($wnd.unserialize(settings));
	}-*/;
	
	/**
	 * Calls a child's getLayoutsDescsJS_copy and serializes what it returns for use here.
	 */
	private native Object getLayoutsDescsJS(JavaScriptObject win)/*-{
		return $wnd.serialize(win.getLayoutsDescsJS_copy());	
	}-*/;
	
	private native Object getLayoutsJS(JavaScriptObject win)/*-{
		return $wnd.serialize(win.getLayoutsJS_copy());
	}-*/;
	
	/**
	 * In the parent, entry 0 is its own layout and entry i is the child at windows position i-1,
	 * the same order makeLayoutParent reads.
	 */
	public Object getLayoutsDescs(){
		if(child) return mView.getLayoutDescs();
		ERArray<ERArray<String>> ret = new ERArray<ERArray<String>>();
		ret.add(mView.getLayoutDescs());		
		for(int i=0; i<windows.size(); i++) ret.add((ERArray<String>)getLayoutsDescsJS(windows.get(i)));
		return ret;
	}
	
	public Object getLayouts(){
		if(child) return mView.getLayout();
		ERArray<ERArray<int[]>> ret = new ERArray<ERArray<int[]>>();
		ret.add(mView.getLayout());
		for(int i=0; i<windows.size(); i++){
			ret.add((ERArray<int[]>)getLayoutsJS(windows.get(i)));
		}
		return ret;
	}
	/**
	 * Same order as getLayoutsDescs, but each child's list is copied into a new array.
	 */
	public ERArray<ERArray<String>> copyLayoutDescs(){
		ERArray<ERArray<String>> ret = new ERArray<ERArray<String>>();
		ret.add(mView.getLayoutDescs());		
		for(int i=0; i<windows.size(); i++) {
			ERArray<String> ch = (ERArray<String>)getLayoutsDescsJS(windows.get(i));
			ERArray<String> copy = new ERArray<String>();
			for(int j=0; j<ch.size(); j++){
				copy.add(ch.get(j));
			}
			ret.add(copy);			
		}
		return ret;
	}
	public ERArray<ERArray<int[]>> copyLayouts(){
		ERArray<ERArray<int[]>> ret = new ERArray<ERArray<int[]>>();
		ret.add(mView.getLayout());
		for(int i=0; i<windows.size(); i++){
			ERArray<int[]> ch = (ERArray<int[]>)getLayoutsJS(windows.get(i));
			ERArray<int[]> copy = new ERArray<int[]>();
			// A child that returns nothing counts as type 0 with a 1 by 1 grid, the form
			// makeLayoutParent reads from rows 0 and 1.
			if(ch==null){
				ch = new ERArray<int[]>();
				ch.add(new int[]{0});
				ch.add(new int[]{1,1});
			}
			for(int j=0; j<ch.size(); j++){
				int s = ch.get(j).length;
				int[] row = new int[s]; 
				for(int k=0; k<s; k++) {
					row[k] = ch.get(j)[k];
				}
				copy.add(row);
			}
			ret.add(copy);
		}
		return ret;
	}
	/**
	 * A child gets the whole set from its opener's getLayouts; the parent builds it the same way
	 * getLayouts does.
	 */
	public Object getLayoutsJS(){
		ERArray<ERArray<int[]>> ret = new ERArray<ERArray<int[]>>();
		if(child) return getLayoutsJS(window);
		ret.add(mView.getLayout());
		for(int i=0; i<windows.size(); i++){
			ret.add((ERArray<int[]>)getLayoutsJS(windows.get(i)));
		}
		return ret;
	}
	public Object getMyWindows(){
		return mView.getWindowsArray();
	}
	private native Object getMyWindowsJS(JavaScriptObject win)/*-{
		return win.getMyWindowsJS($wnd);
	}-*/;
	/**
	 * A child asks its opener for the monitor slots; the parent has no opener, so it logs an error
	 * and returns null.
	 */
	public Object getMyWindowsJS(){
		if(child) return getMyWindowsJS(window);
		mViewer.clientLog("ERROR, parent window asking for windows array");
		return null;
	}
	public Object getCurrentWindow(){
		return mView.getCurrentWindow();
	}
	private native Object getCurrentWindowJS(JavaScriptObject win)/*-{
		return win.getCurrentWindowJS($wnd);
	}-*/;
	public Object getCurrentWindowJS(){
		if(child) return getCurrentWindowJS(window);
		mViewer.clientLog("ERROR, parent window asking for current window");
		return null;
	}
	public void redoMonitorSelector(){
		mView.redoMonitorSelector();
	}
	private native static void redoMonitorSelectorJS(JavaScriptObject o)/*-{
		o.repMS();
	}-*/;
	/**
	 * Has every child rebuild its monitor selector.
	 */
	private static void redoMonitorSelectorJS(){
		for(int i=0; i<windows.size(); i++){
			redoMonitorSelectorJS(windows.get(i));
		}
	}
	/**
	 * False for a window that has no CKMS function.
	 */
	private native static boolean haveMonitorSelectJS(JavaScriptObject o)/*-{
		return o.CKMS ? o.CKMS() : false;
	}-*/;
	public boolean haveMonitorSelect(){
		return mView.MonSelect();
	}
	
	/**
	 * Only in IE: a child sends the annotation to its opener, and the parent sends it to every
	 * child.
	 */
	public void shareAnnotationIEJS(Object annotation){
		if(!isIE())return;
		if(child) shareAnnotationIEJS(annotation,window);
		else {
			for(int i=0; i<windows.size(); i++) shareAnnotationIEJS(annotation,windows.get(i));		
		}
		mViewer.clientLog("Annotation shared");
	}
	
	private native void shareAnnotationIEJS(Object annotation, JavaScriptObject win)/*-{
		win.targetName=$wnd.name; win.takeAnnotationIE($wnd.serialize(annotation));
	}-*/;
	
	public void shareAnnotationIE(Object o, String name){
		mViewer.clientLog("Annotation recieved");
		if(child) mView.addAnnotationIE(o);
		else {
			mView.addAnnotationIE(o);
			for(int i=0; i<windows.size(); i++){
				if(getName(windows.get(i)).equals(name)) continue;
				shareAnnotationIEJS(o, windows.get(i));
			}
		}
	}
	
	
}
