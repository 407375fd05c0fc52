package com.calretro.epvweb.shared;

import com.google.gwt.user.client.rpc.RemoteService;
import com.google.gwt.user.client.rpc.RemoteServiceRelativePath;

import java.util.ArrayList;

/**
 * The client side stub for the RPC service.
 */
@RemoteServiceRelativePath("../../EPVWeb/epvweb/epv")
public interface EPVWebLayoutService extends RemoteService
{
	/**
	 * Every method here needs a matching one in EPVWebLayoutServiceAsync with an added trailing
	 * AsyncCallback, or GWT cannot bind the pair.
	 */
	EPVWebLayoutSetup getLayout(String layoutName);
	
	EPVWebLayoutSetup getLayout(String group, String layoutName);
	
	void saveLayout(String layoutName, EPVWebLayoutSetup lstLayouts);
	
	void saveLayout(String group, String layoutName, EPVWebLayoutSetup lstLayouts);
	
	void deleteLayout(String layoutName);
	
	void deleteLayout(String group, String layoutName);
	
	ArrayList<String> getLayoutsList();
	
	ArrayList<String> getLayoutsList(String group);
}
