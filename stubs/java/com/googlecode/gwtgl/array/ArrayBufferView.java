package com.googlecode.gwtgl.array;

import com.google.gwt.core.client.JavaScriptObject;

/**
 * Stand-in for gwtgl's ArrayBufferView: an overlay over a browser typed array.
 */
public class ArrayBufferView extends JavaScriptObject
{
	protected ArrayBufferView()
	{
	}

	public final native int get(int i) /*-{
		return this[i];
	}-*/;

	public final native int getLength() /*-{
		return this.length;
	}-*/;
}
