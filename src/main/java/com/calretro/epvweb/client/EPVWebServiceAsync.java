/*
 * Asynchronous form of EPVWebService. Each method takes the same arguments plus an AsyncCallback
 * whose type matches the synchronous return type. getImageLightData returns the Request, so a
 * caller can cancel it while it is in flight.
 */
package com.calretro.epvweb.client;

import com.calretro.epvweb.shared.ima.ERIma;
import com.google.gwt.http.client.Request;
import com.google.gwt.user.client.rpc.AsyncCallback;

import java.util.ArrayList;

/**
 * The async counterpart of <code>EPVWebService</code>.
 */
public interface EPVWebServiceAsync {
	void getStudyDescriptor(String id, String server, AsyncCallback<String> callback) throws IllegalArgumentException;
	void setImageLimit(String study_id, AsyncCallback<Void> callback);
	void test(String study_id, String series_id, String image_id, AsyncCallback<Void> callback);

	Request getImageLightData(String study_id, String image_id, float [] coordinates, AsyncCallback<float[]> callback);
	void getIma(String strStudyID, AsyncCallback<ArrayList<ERIma>> callback);
}
