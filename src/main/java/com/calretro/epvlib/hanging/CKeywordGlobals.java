package com.calretro.epvlib.hanging;

/**
 * What ERViewApp.GetKeywordLists reads for all keyword lists of the hanging XML together; the
 * hanging XML holds no such setting yet.
 */
public class CKeywordGlobals
{
}
