package com.googlecode.gwtgl.array;

/**
 * Stand-in for gwtgl's Uint8Array: an overlay over the browser's Uint8Array.
 */
public class Uint8Array extends ArrayBufferView
{
	protected Uint8Array()
	{
	}

	public static native Uint8Array create(ArrayBuffer buffer) /*-{
		return new $wnd.Uint8Array(buffer);
	}-*/;
}
