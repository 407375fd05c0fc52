/*
 * Stores and loads monitor layouts as .rec property files under
 * USERS_DATA/<user>/monitorsetups/<browser>, with one file per client IP address. A browser string
 * that starts with "NATIVE" carries the user name after those six characters and uses a "Native"
 * folder. Other browser strings use the session user id from the base servlet. Creating a new file
 * first calls organizeSetups, which removes the setup with the smallest timestamp. Loading and
 * saving both refresh that timestamp, so recently used setups survive.
 */
package com.calretro.epvweb.server;

import com.calretro.epvweb.shared.EPVWebMonitorService;
import com.calretro.epvweb.shared.EPVWebMonitorSetup;
import com.calretro.epvweb.shared.MyMonitor;

import imagemed.imsession.IMEnvBase;
import imagemed.util.Helper;
import imagemed.util.IMProperties;

import java.io.File;
import java.io.IOException;
import java.util.Date;

public class EPVMonitorServiceImpl extends EPVUserSettingsServiceImpl implements EPVWebMonitorService{

	/**
	 * Any exception raised while building or checking the File, such as a null path, is logged and
	 * treated as a missing setup.
	 */
	private boolean isSetupExists(String path) {
		try
		{
			File file = new File(path);
			if(file.exists()==false) {
				return false;
			}
			return true;
		} catch (Exception e) {
			Helper.ERRORLOG("isSetupExists exception happened:"+e.getLocalizedMessage());
			e.printStackTrace();
			return false;
		}
	}
	
	// Once ten or more setups are stored, deletes the one with the oldest timestamp.
	private void organizeSetups(String browser) {

		String dir = null;
		// "NATIVE" is followed by the user name
		if(browser.startsWith("NATIVE"))
		{
			// substring(6) drops exactly "NATIVE", so "NATIVEuser1" maps to user "user1" in the
			// Native folder.
			dir = getSetupsDirectoryName(browser.substring(6),"Native");
		}
		else
		{
			dir = getSetupsDirectoryName(getCurrentUserId(),browser);
		}

		Helper.DEBUG("QUILL:DIR:"+dir);
		// The count covers every entry in the folder, not only .rec files.
		int count = new File(dir).list().length;
		Helper.DEBUG("QUILL: filecount:" + count);
		if (count < 10) {
			return;
		}
		
		IMProperties props = new IMProperties();
		File[] files = new File(dir).listFiles();
		// The first pass finds the smallest timestamp and the second pass deletes the first file
		// that has it, so only one file is removed even when stamps tie. A file without a
		// timestamp counts as 0 and goes first.
		props.recRead(files[0].getAbsolutePath());
		long min = Long.parseLong(props.getProperty("timestamp", "0"));
		for (int i=1;i<files.length;i++) {
			props.recRead(files[i].getAbsolutePath());
			if(Long.parseLong(props.getProperty("timestamp", "0")) < min)
				min =  Long.parseLong(props.getProperty("timestamp", "0"));
		}
		
		for (int i=0;i<files.length;i++) {
			props.recRead(files[i].getAbsolutePath());
			if(Long.parseLong(props.getProperty("timestamp", "0")) == min) {
				files[i].delete();
				break;
			}
		}
	}
	

	@Override
	public EPVWebMonitorSetup getSetup(String browser) {
		Helper.DEBUG("QUILL:loadingstart");
		EPVWebMonitorSetup ret;
		IMProperties props = new IMProperties();
		String file = null;
		if(browser.startsWith("NATIVE"))
		{
			// The file is named after the client address, for example 10.0.0.5.rec, so each
			// machine keeps its own layout per user and browser.
			file = getSetupsDirectoryName(browser.substring(6),"Native")+"/"+this.getThreadLocalRequest().getRemoteAddr()+".rec";
		}
		else
		{
			file = getSetupsDirectoryName(getCurrentUserId(),browser)+"/"+this.getThreadLocalRequest().getRemoteAddr()+".rec";
		}
		Helper.DEBUG("QUILL:loadingstart"+file);
		if(!isSetupExists(file))
		{
			Helper.DEBUG("QUILL:loading file does not exist");
			return null;
		}
		Helper.DEBUG("QUILL:loading file exists");
		props.recRead(file);
		String countText=props.getProperty("count", "0");
		// A missing file, an absent count, and a count of "0" all return null instead of an empty
		// setup.
		if("0".equals(countText))return null;
		ret = new EPVWebMonitorSetup();
		if(browser.startsWith("NATIVE"))
		{
			ret.user = browser.substring(6);
		}
		else
			ret.user = getCurrentUserId();
		int count = Integer.parseInt(countText);
		for(int i=0;i<count;i++)
		{
			int px,py,sx,sy,c;
			px=Integer.parseInt(props.getProperty(i+"left", "0"));
			py=Integer.parseInt(props.getProperty(i+"top", "0"));
			sx=Integer.parseInt(props.getProperty(i+"width", "0"));
			sy=Integer.parseInt(props.getProperty(i+"height", "0"));
			// Unlike the other keys, content has no default, so a missing entry makes the parse
			// throw.
			c=Integer.parseInt(props.getProperty(i+"content"));
			// A content value of 1 is turned into -1 on load, while saveSetup writes content
			// unchanged.
			if(c==1) c=-1;
			ret.monitors.add(new MyMonitor(px,py,sx,sy,c));
		}
		// Reading a setup rewrites its timestamp, which marks it as recently used for
		// organizeSetups.
		Date date = new Date();
		props.setProperty("timestamp", ""+date.getTime());
		props.recWrite(file);
		Helper.DEBUG("QUILL:loadingEND");
		return ret;
	}

	@Override
	public void saveSetup(String browser,EPVWebMonitorSetup setup) {
		Helper.DEBUG("QUILL:savingstart");
		IMProperties props = new IMProperties();
		String file = null;
		if(browser.startsWith("NATIVE"))
		{
			file = getSetupsDirectoryName(browser.substring(6),"Native")+"/"+this.getThreadLocalRequest().getRemoteAddr()+".rec";
		}
		else
		{
			file = getSetupsDirectoryName(getCurrentUserId(),browser)+"/"+this.getThreadLocalRequest().getRemoteAddr()+".rec";
		}
		// Pruning runs only when a new file will be created; overwriting an existing file does not
		// change the file count.
		if(!isSetupExists(file))organizeSetups(browser);
		else Helper.DEBUG("QUILL:saving file exists");
		// Existing keys are loaded and then overwritten, and getSetup reads only indices below the
		// new count.
		props.recRead(file);
		props.setProperty("count", String.valueOf(setup.monitors.size()));
		for(int i=0;i<setup.monitors.size();i++)
		{
			MyMonitor monitor = setup.monitors.get(i);
			props.setProperty(i+"left", ""+monitor.left);
			props.setProperty(i+"top", ""+monitor.top);
			props.setProperty(i+"width", ""+monitor.width);
			props.setProperty(i+"height", ""+monitor.height);
			props.setProperty(i+"content", ""+monitor.content);
		}
		Date date = new Date();
		props.setProperty("timestamp", ""+date.getTime());
		props.recWrite(file);
		Helper.DEBUG("QUILL:savingEND");
	}
	
	
	private String getSetupsDirectoryName(String username,String browser) {
		String baseName = IMEnvBase.getEnv("USERS_DATA");
		String setupsName = baseName + "/" + username+"/monitorsetups";
		String returnName = setupsName+"/"+browser;
		// Comparing canonical paths rejects names that escape the tree; for example, the username
		// "../other" resolves outside USERS_DATA and raises IllegalArgumentException.
		try {
			if (!isInside(new File(baseName + "/"), new File(setupsName))
					|| !isInside(new File(setupsName), new File(returnName))) {
				throw new IllegalArgumentException("Invalid monitor setup location: " + username + " " + browser);
			}
		} catch (IOException e) {
			throw new IllegalArgumentException("Invalid monitor setup location: " + username + " " + browser, e);
		}
		// Runs on every lookup, so getSetup also creates empty folders for paths it only reads.
		new File(returnName).mkdirs();
		return returnName;
	}

	private static boolean isInside(File parent, File child) throws IOException {
		String parentPath = parent.getCanonicalPath();
		String childPath = child.getCanonicalPath();
		// The trailing separator stops "/data/users" from matching a sibling such as
		// "/data/users2".
		if (!parentPath.endsWith(File.separator)) {
			parentPath = parentPath + File.separator;
		}
		return childPath.startsWith(parentPath);
	}
}
