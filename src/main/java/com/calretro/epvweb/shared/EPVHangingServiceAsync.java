package com.calretro.epvweb.shared;

import com.google.gwt.user.client.rpc.AsyncCallback;

/**
 * The async counterpart of EPVHangingService.
 */
public interface EPVHangingServiceAsync
{
	void getXml(AsyncCallback<String> callback);
}
