/*
 * Client-side asynchronous mirror of EPVUserSettingsService: each method keeps the same
 * parameters, returns void and ends with an AsyncCallback typed by the synchronous result, or Void
 * where that method returns nothing.
 */
package com.calretro.epvweb.shared;

import com.google.gwt.user.client.rpc.AsyncCallback;

import java.util.ArrayList;

/**
 * The async counterpart of EPVUserSettingsService.
 */
public interface EPVUserSettingsServiceAsync
{
	void saveSettings(String user, String name, EPVUserSettingsData data, AsyncCallback<Void> callback);

	void saveSettings(String name, EPVUserSettingsData data, AsyncCallback<Void> callback);

	void loadSettings(String user, String name, AsyncCallback<EPVUserSettingsData> callback);

	void loadSettings(String name, AsyncCallback<EPVUserSettingsData> callback);

	void deleteSettings(String user, String name, AsyncCallback<Void> callback);

	void deleteSettings(String name, AsyncCallback<Void> callback);

	/**
	 * Results and EPException failures both arrive through the callback.
	 */
	void getSavedSettingsList(String user, AsyncCallback<ArrayList<String>> callback);

	void getSavedSettingsList(AsyncCallback<ArrayList<String>> callback);
}
