package com.calretro.epvlib.erbase;

import java.util.ArrayList;

/**
 * A growable list with both spellings the view code calls (add/Add, get/Get, size/Size). It
 * travels through GWT RPC inside other objects, so it stays a plain ArrayList underneath.
 */
public class ERArray<T> extends ArrayList<T>
{
	private static final long serialVersionUID = 1L;

	public ERArray()
	{
	}

	public ERArray(ArrayList<T> list)
	{
		super(list);
	}

	public void Add(T item)
	{
		add(item);
	}

	public T Get(int i)
	{
		return get(i);
	}

	public int Size()
	{
		return size();
	}

	public void Clear()
	{
		clear();
	}

	/**
	 * A plain ArrayList copy, for the RPC types that carry ArrayList fields.
	 */
	public ArrayList<T> Array()
	{
		return new ArrayList<T>(this);
	}
}
