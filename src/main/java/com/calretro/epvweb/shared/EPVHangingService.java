package com.calretro.epvweb.shared;

import com.calretro.pacs.common.descriptors.exception.EPException;
import com.google.gwt.user.client.rpc.RemoteService;
import com.google.gwt.user.client.rpc.RemoteServiceRelativePath;

/**
 * The client side stub for the hanging protocols: the text of Hanging.xml, null when missing.
 * Without a PACS session every call fails with EPException.
 */
@RemoteServiceRelativePath("../../EPVWeb/epvweb/epv")
public interface EPVHangingService extends RemoteService
{
	String getXml() throws EPException;
}
