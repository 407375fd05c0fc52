/*
 * Returns the full text of Hanging.xml from the USERS_DATA directory to the client. It returns
 * null when the file is missing, cannot be read, or fails partway through reading, and it logs
 * each step. Monitor setup and user settings services are inherited from the superclasses.
 */
package com.calretro.epvweb.server;

import com.calretro.epvweb.shared.EPVHangingService;

import imagemed.imsession.IMEnvBase;
import imagemed.util.Helper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;

public class EPVHangingServiceImpl extends EPVMonitorServiceImpl implements EPVHangingService {

	@Override
	public String getXml()
	{
		Helper.ERRORLOG("getXml() call recieved");
		String fname = getXmlDirectoryName()+"/Hanging.xml";
		File file = new File(fname);
		if(file.exists()!=true)
		{
			Helper.ERRORLOG("Hanging.xml does not exist");
			return null;
		}
		if(file.canRead()!=true)
		{
			Helper.ERRORLOG("Can not read Hanging.xml");
			return null;
		}
		// readLine strips each line terminator and a "\n" is appended back, so "\r\n" endings come
		// out as "\n" and any non-empty result ends with "\n". An empty file yields "" rather than
		// null.
		String xml= "";
		BufferedReader br = null;
		try {
			br = new BufferedReader(new FileReader(file));
		} catch (FileNotFoundException e) {
			Helper.ERRORLOG("Hanging.xml does not exist "+e.getLocalizedMessage());
			return null;
		}
		try {
			Helper.ERRORLOG("Reading Hanging.xml");
			String line;
			while ((line = br.readLine()) != null)
			{
				xml = xml.concat(line+"\n");
			}
		} catch (IOException e) {
			Helper.ERRORLOG("Can not read Hanging.xml "+e.getLocalizedMessage());
			// On a read failure the reader is closed and null is returned, so partial content
			// never reaches the client.
			try {
				br.close();
			} catch (IOException e1) {
				Helper.ERRORLOG("Could not close reader for Hanging.xml "+e1.getLocalizedMessage());
			}
			return null;
		}
		try {
			br.close();
		} catch (IOException e) {
			Helper.ERRORLOG("Could not close reader for Hanging.xml "+e.getLocalizedMessage());
		}
		Helper.ERRORLOG("Returning xml for client");
		return xml;
	}
	
	private String getXmlDirectoryName() {
		return IMEnvBase.getEnv("USERS_DATA");
	}
}
