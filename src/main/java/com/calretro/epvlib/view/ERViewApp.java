/*
 * Callbacks the host application provides to the view library: logging and alerts, numbered
 * control and channel commands, a handheld query, keyword-list parsing from XML, a local-XML check
 * and a default string. It extends ERTimerFactory, so the host also creates timers.
 */
package com.calretro.epvlib.view;

import com.calretro.epvlib.erbase.ERTimerFactory;
import com.calretro.epvlib.hanging.CKeywordGlobals;
import com.calretro.epvlib.hanging.CKeywordListData;

import java.util.Map;

public interface ERViewApp extends ERTimerFactory {
	public void clientLog(String strLog);

	public void alert(String strAlert);	

	public int AppControl(int nControl, int nChannel, String strData);

	public Object ChannelControl(int nChannel, int nCommand, Object pParam);

	public boolean isHandheld();

	public boolean GetKeywordLists(String xml, CKeywordGlobals keyword_globals, Map<String, CKeywordListData> keywords);

	public boolean HasLocalXml();

	public String GetDefault();
}
