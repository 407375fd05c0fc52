package com.googlecode.gwtgl.array;

import com.google.gwt.core.client.JavaScriptObject;

/**
 * Stand-in for gwtgl's ArrayBuffer: an overlay over the browser's own ArrayBuffer.
 */
public class ArrayBuffer extends JavaScriptObject
{
	protected ArrayBuffer()
	{
	}
}
