/*
 * Serializable container for a set of layouts, each an ArrayList of int arrays, together with a
 * list of description lists read at the same index.
 */
package com.calretro.epvweb.shared;

import com.calretro.epvlib.erbase.ERArray;
import com.google.gwt.user.client.rpc.IsSerializable;

import java.util.ArrayList;

public class EPVWebLayoutSetup implements IsSerializable
{
	public ArrayList<ArrayList<int[]>> layouts;
	public ArrayList<ArrayList<String>> layoutsDescs;
	
	/**
	 * Keeps the given lists themselves, so later changes made by the caller show through.
	 */
	public EPVWebLayoutSetup(ArrayList<ArrayList<int[]>> layouts,
			ArrayList<ArrayList<String>> layoutsDescs)
	{
		super();
		this.layouts = layouts;
		this.layoutsDescs = layoutsDescs;
	}
	
	public EPVWebLayoutSetup()
	{
		layouts = new ArrayList<ArrayList<int[]>>();
		layoutsDescs = new ArrayList<ArrayList<String>>();
	}
	
	/**
	 * Converts each inner ERArray with Array(), and the outer lists keep the source order.
	 */
	public EPVWebLayoutSetup(ERArray<ERArray<int[]>> layouts,
			ERArray<ERArray<String>> layoutsDescs)
	{
		super();
		
		this.layouts = new ArrayList<ArrayList<int[]>>();
		this.layoutsDescs = new ArrayList<ArrayList<String>>();
		
		for(int i=0;i<layouts.size();i++)
		{
			this.layouts.add(layouts.get(i).Array());
		}
		
		for(int i=0;i<layoutsDescs.size();i++)
		{
			this.layoutsDescs.add(layoutsDescs.get(i).Array());
		}
	}
	
	/**
	 * Counts layouts only. layoutsDescs may have a different length, and getLayoutDescs throws
	 * IndexOutOfBoundsException past its own end.
	 */
	public int l_size()
	{
		return layouts.size();
	}
	
	public ArrayList<int[]> getLayout(int i)
	{
		return layouts.get(i);
	}
	
	public ArrayList<String> getLayoutDescs(int i)
	{
		return layoutsDescs.get(i);
	}
}
