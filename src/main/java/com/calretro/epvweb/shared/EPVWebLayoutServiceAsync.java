/*
 * Asynchronous counterpart of EPVWebLayoutService, which GWT pairs with it by name. Each method
 * keeps the same parameters and adds an AsyncCallback, typed Void where the synchronous method
 * returns nothing. An EPException thrown on the server reaches the callback's onFailure.
 */
package com.calretro.epvweb.shared;

import com.google.gwt.user.client.rpc.AsyncCallback;

import java.util.ArrayList;

public interface EPVWebLayoutServiceAsync
{
	void getLayout(String layoutName, AsyncCallback<EPVWebLayoutSetup> callback);
	
	void getLayout(String group, String layoutName, AsyncCallback<EPVWebLayoutSetup> callback);
	
	void saveLayout(String layoutName, EPVWebLayoutSetup lstLayouts, AsyncCallback<Void> callback);
	
	void saveLayout(String group, String layoutName, EPVWebLayoutSetup lstLayouts, AsyncCallback<Void> callback);
	
	void deleteLayout(String layoutName, AsyncCallback<Void> callback);
	
	void deleteLayout(String group, String layoutName, AsyncCallback<Void> callback);
	
	void getLayoutsList(AsyncCallback<ArrayList<String>> callback);

	void getLayoutsList(String group, AsyncCallback<ArrayList<String>> callback);
}
