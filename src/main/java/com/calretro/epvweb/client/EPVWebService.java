/*
 * Synchronous GWT RPC interface for the viewer's server. It is used for study descriptors, image
 * limits, image lists and light-value queries at given coordinates. The servlet path is resolved
 * against the module's base URL, and EPVWebServiceAsync must list the same methods.
 */
package com.calretro.epvweb.client;

import com.calretro.epvweb.shared.ima.ERIma;
import com.calretro.pacs.common.descriptors.exception.EPException;
import com.google.gwt.user.client.rpc.RemoteService;
import com.google.gwt.user.client.rpc.RemoteServiceRelativePath;

import java.util.ArrayList;

/**
 * The client side stub for the RPC service.
 */
@RemoteServiceRelativePath("../../EPVWeb/epvweb/epv")
public interface EPVWebService extends RemoteService {
	String getStudyDescriptor(String id, String server) throws IllegalArgumentException, EPException;
	void setImageLimit(String study_id) throws EPException;
	void test(String study_id, String series_id, String image_id) throws EPException;
	
	ArrayList<ERIma> getIma(String study_id) throws EPException;
	float[] getImageLightData(String study_id, String image_id, float [] coordinates) throws EPException;
}
