package com.googlecode.gwtgl.array;

/**
 * Stand-in for gwtgl's Uint16Array: an overlay over the browser's Uint16Array (the platform's
 * byte order, little-endian in every browser in use).
 */
public class Uint16Array extends ArrayBufferView
{
	protected Uint16Array()
	{
	}

	public static native Uint16Array create(ArrayBuffer buffer) /*-{
		return new $wnd.Uint16Array(buffer);
	}-*/;
}
