package com.calretro.epvweb.server;

import com.calretro.pacs.common.descriptors.exception.EPException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Finds the PACS session of a request: the user id, or EPException when there is none.
 */
public interface VersionAdapter
{
	String checkSession(HttpServletRequest request, HttpServletResponse response) throws EPException;
}
