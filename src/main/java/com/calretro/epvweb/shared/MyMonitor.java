package com.calretro.epvweb.shared;

import com.google.gwt.user.client.rpc.IsSerializable;

/**
 * One monitor: its rect on the desktop and a content code (0 this window, 1 a child, -1 free,
 * -2 forbidden).
 */
public class MyMonitor implements IsSerializable
{
	public int left, top, width, height, content;

	public MyMonitor()
	{
	}

	public MyMonitor(int left, int top, int width, int height, int content)
	{
		this.left = left;
		this.top = top;
		this.width = width;
		this.height = height;
		this.content = content;
	}
}
