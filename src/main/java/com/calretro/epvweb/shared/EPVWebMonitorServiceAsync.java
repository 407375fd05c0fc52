/*
 * Asynchronous mirror of EPVWebMonitorService; the setup, or its EPException failure, arrives
 * through the callback.
 */
package com.calretro.epvweb.shared;

import com.google.gwt.user.client.rpc.AsyncCallback;

/**
 * The async counterpart of EPVWebMonitorService.
 */
public interface EPVWebMonitorServiceAsync
{
	void getSetup(String browser, AsyncCallback<EPVWebMonitorSetup> callback);

	void saveSetup(String browser, EPVWebMonitorSetup setup, AsyncCallback<Void> callback);
}
