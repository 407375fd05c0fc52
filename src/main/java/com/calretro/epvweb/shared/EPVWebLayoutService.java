/*
 * Synchronous GWT RPC contract for reading, saving, deleting and listing named viewer layouts,
 * served at the annotation's relative path resolved against the module base URL. Every operation
 * has an overload that takes a group name as well, and each one can fail with EPException.
 */
package com.calretro.epvweb.shared;

import com.calretro.pacs.common.descriptors.exception.EPException;
import com.google.gwt.user.client.rpc.RemoteService;
import com.google.gwt.user.client.rpc.RemoteServiceRelativePath;

import java.util.ArrayList;

/**
 * The client side stub for the RPC service.
 */
@RemoteServiceRelativePath("../../EPVWeb/epvweb/epv")
public interface EPVWebLayoutService extends RemoteService
{
	EPVWebLayoutSetup getLayout(String layoutName) throws EPException;
	
	EPVWebLayoutSetup getLayout(String group, String layoutName) throws EPException;
	
	void saveLayout(String layoutName, EPVWebLayoutSetup lstLayouts) throws EPException;
	
	void saveLayout(String group, String layoutName, EPVWebLayoutSetup lstLayouts) throws EPException;
	
	void deleteLayout(String layoutName) throws EPException;
	
	void deleteLayout(String group, String layoutName) throws EPException;
	
	ArrayList<String> getLayoutsList() throws EPException;
	
	ArrayList<String> getLayoutsList(String group) throws EPException;
}
