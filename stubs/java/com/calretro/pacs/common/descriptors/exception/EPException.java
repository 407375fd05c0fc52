package com.calretro.pacs.common.descriptors.exception;

import com.google.gwt.user.client.rpc.IsSerializable;

/**
 * Stand-in for the PACS's exception: it reaches the browser through GWT RPC.
 */
public class EPException extends Exception implements IsSerializable
{
	public EPException()
	{
	}

	public EPException(String msg)
	{
		super(msg);
	}
}
