/*
 * The TemporaryFolder rule gives each test a fresh users folder, and setUpFolders points
 * USERS_DATA at it before each test. Both properties are JVM-wide and never restored, so a test
 * that repoints REPOSITORY is undone by the next setUp. TestServlet stands in for the signed-in
 * user, the client address and the current request.
 */
package com.calretro.epvweb.server;

import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import javax.servlet.http.HttpServletRequest;

import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;

/**
 * USERS_DATA in a temp folder, REPOSITORY the sample's; servlets as one user at one address.
 */
public abstract class ServerTestBase
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	/**
	 * Assigned anew in setUpFolders for each test.
	 */
	protected File users;

	@Before
	public void setUpFolders() throws IOException
	{
		users = tmp.newFolder("users");
		System.setProperty("USERS_DATA", users.getPath());
		System.setProperty("REPOSITORY", "stubs/data/repository");
	}

	/**
	 * Fixes the user by overriding getCurrentUserId. It also fills perThreadRequest with a mock
	 * whose remote address is addr. The ThreadLocal is set on the constructing thread, so service
	 * calls must run on that same thread.
	 */
	static class TestServlet extends EPVWebServiceImpl
	{
		private static final long serialVersionUID = 1L;
		final String user;

		TestServlet(String user, String addr)
		{
			this.user = user;
			HttpServletRequest req = mock(HttpServletRequest.class);
			when(req.getRemoteAddr()).thenReturn(addr);
			perThreadRequest = new ThreadLocal<HttpServletRequest>();
			perThreadRequest.set(req);
		}

		@Override
		protected String getCurrentUserId()
		{
			return user;
		}
	}

	/**
	 * Creates missing parent folders and writes the text as UTF-8. The file is returned so that
	 * tests can check it later.
	 */
	static File write(File file, String text) throws IOException
	{
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), text.getBytes("UTF-8"));
		return file;
	}
}
