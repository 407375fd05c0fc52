/*
 * Declares the synchronous GWT RPC contract for named viewer settings; EPVUserSettingsServiceAsync
 * has to list the same methods, each with an added AsyncCallback. Every operation comes in two
 * forms, one taking an explicit user and one without it.
 */
package com.calretro.epvweb.shared;

import com.calretro.pacs.common.descriptors.exception.EPException;
import com.google.gwt.user.client.rpc.RemoteService;
import com.google.gwt.user.client.rpc.RemoteServiceRelativePath;

import java.util.ArrayList;

/**
 * The client side stub for the user settings service. Without a PACS session every call fails
 * with EPException.
 */
@RemoteServiceRelativePath("../../EPVWeb/epvweb/epv")
public interface EPVUserSettingsService extends RemoteService
{
	void saveSettings(String user, String name, EPVUserSettingsData data) throws EPException;

	void saveSettings(String name, EPVUserSettingsData data) throws EPException;

	EPVUserSettingsData loadSettings(String user, String name) throws EPException;

	EPVUserSettingsData loadSettings(String name) throws EPException;

	void deleteSettings(String user, String name) throws EPException;

	void deleteSettings(String name) throws EPException;

	/**
	 * Lists the names of the settings saved for that user.
	 */
	ArrayList<String> getSavedSettingsList(String user) throws EPException;

	ArrayList<String> getSavedSettingsList() throws EPException;
}
