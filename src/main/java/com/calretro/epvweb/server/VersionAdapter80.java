package com.calretro.epvweb.server;

import com.calretro.pacs.common.descriptors.exception.EPException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * The PACS session of version 8.0: the user id the PACS sign-in keeps in the HTTP session.
 */
public class VersionAdapter80 implements VersionAdapter
{
	public static final String SESSION_USER = "EPUserId";

	@Override
	public String checkSession(HttpServletRequest request, HttpServletResponse response) throws EPException
	{
		HttpSession session = request.getSession(false);
		Object user = session == null ? null : session.getAttribute(SESSION_USER);
		if (user == null)
		{
			throw new EPException("No PACS session");
		}
		return user.toString();
	}
}
