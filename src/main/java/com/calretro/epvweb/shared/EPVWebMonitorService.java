package com.calretro.epvweb.shared;

import com.calretro.pacs.common.descriptors.exception.EPException;
import com.google.gwt.user.client.rpc.RemoteService;
import com.google.gwt.user.client.rpc.RemoteServiceRelativePath;

/**
 * The client side stub for the monitor setups service: one setup per browser and client address.
 * Without a PACS session every call fails with EPException.
 */
@RemoteServiceRelativePath("../../EPVWeb/epvweb/epv")
public interface EPVWebMonitorService extends RemoteService
{
	EPVWebMonitorSetup getSetup(String browser) throws EPException;

	void saveSetup(String browser, EPVWebMonitorSetup setup) throws EPException;
}
