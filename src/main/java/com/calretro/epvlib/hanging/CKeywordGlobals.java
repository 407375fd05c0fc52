package com.calretro.epvlib.hanging;

/**
 * Settings shared by all keyword lists of the hanging XML.
 */
public class CKeywordGlobals
{
	public boolean caseSensitive = false;
}
