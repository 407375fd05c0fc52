/*
 * Checks that EPBaseRemoteServiceServlet refuses a GWT RPC method when the session holds no user,
 * unless the method is marked NoLoginRequired. Each call builds a new servlet and a mocked request
 * whose session attribute holds the user or null. A hand-written RPC payload then goes through
 * processCall, and the encoded answer is inspected.
 */
package com.calretro.epvweb.server;

import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.calretro.pacs.common.descriptors.exception.EPException;
import com.calretro.pacs.common.descriptors.session.NoLoginRequired;
import com.google.gwt.user.client.rpc.RemoteService;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.junit.Test;

public class SignInGateTest
{
	/**
	 * whoAmI declares EPException so that the refusal can travel to the client as a checked
	 * exception.
	 */
	public interface Ping extends RemoteService
	{
		@NoLoginRequired
		String open();

		String whoAmI() throws EPException;
	}

	public static class PingServlet extends EPBaseRemoteServiceServlet implements Ping
	{
		private static final long serialVersionUID = 1L;

		public String open()
		{
			return "open to " + getCurrentUserId();
		}

		public String whoAmI()
		{
			return "runs as " + getCurrentUserId();
		}

		/**
		 * Places req in perThreadRequest before processCall, so that the call runs with it as the
		 * current request.
		 */
		String post(HttpServletRequest req, String payload) throws Exception
		{
			perThreadRequest = new ThreadLocal<HttpServletRequest>();
			perThreadRequest.set(req);
			return processCall(payload);
		}
	}

	// A GWT RPC request as the browser sends it, with or without a PACS session
	private static String call(String method, String user) throws Exception
	{
		// init is given a config that returns a mock ServletContext.
		PingServlet servlet = new PingServlet();
		ServletConfig config = mock(ServletConfig.class);
		when(config.getServletContext()).thenReturn(mock(ServletContext.class));
		servlet.init(config);
		HttpServletRequest req = mock(HttpServletRequest.class);
		// GWT's RemoteServiceServlet rejects a call that lacks the X-GWT-Permutation header. The
		// value matches the strong name in the payload.
		when(req.getHeader("X-GWT-Permutation")).thenReturn("ABC123");
		when(req.getContextPath()).thenReturn("/EPVWeb");
		HttpSession session = mock(HttpSession.class);
		// A null user stands for a browser without a PACS session.
		when(session.getAttribute(VersionAdapter80.SESSION_USER)).thenReturn(user);
		when(req.getSession(false)).thenReturn(session);
		// In GWT RPC form: version 7, flags 0, a string table of 4 entries (module base, strong
		// name, interface, method), those entries referred to as 1 to 4, and 0 parameters.
		return servlet.post(req, "7|0|4|http://localhost/EPVWeb/epvweb/|ABC123|" + Ping.class.getName() + "|" + method + "|1|2|3|4|0|");
	}

	@Test
	public void gate() throws Exception
	{
		String denied = call("whoAmI", null);
		// GWT marks a thrown exception with "//EX", so a refusal must come back as a serialized
		// EPException.
		assertTrue(denied, denied.startsWith("//EX") && denied.contains(EPException.class.getName()));
		assertTrue(call("open", null).contains("open to null"));
		assertTrue(call("whoAmI", "demo").contains("runs as demo"));
	}
}
