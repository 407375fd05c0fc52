package com.calretro.epvweb.shared.ima;

import com.google.gwt.user.client.rpc.IsSerializable;

import java.util.ArrayList;

/**
 * The annotation lines of one .ima file.
 */
public class ERIma implements IsSerializable
{
	public ArrayList<String> annotations = new ArrayList<String>();
}
