package com.calretro.epvweb.shared;

import com.google.gwt.user.client.rpc.IsSerializable;

import java.util.ArrayList;

/**
 * A user's monitors as one browser saw them.
 */
public class EPVWebMonitorSetup implements IsSerializable
{
	public String user;
	public ArrayList<MyMonitor> monitors = new ArrayList<MyMonitor>();

	public EPVWebMonitorSetup()
	{
	}
}
