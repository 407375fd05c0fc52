package com.calretro.epvlib.hanging;

import com.calretro.epvlib.erbase.ERArray;

/**
 * A named list of keywords from the hanging XML; a series belongs to the list when its
 * description contains one of the keywords.
 */
public class CKeywordListData
{
	public String name;
	public ERArray<String> keywords = new ERArray<String>();

	/**
	 * Whether the description contains any keyword, ignoring case.
	 */
	public boolean matches(String seriesDescription)
	{
		if (seriesDescription == null)
			return false;
		String d = seriesDescription.toUpperCase();
		for (int i = 0; i < keywords.size(); i++)
			if (d.indexOf(keywords.get(i).toUpperCase()) >= 0)
				return true;
		return false;
	}
}
