package imagemed.imsession;

import com.calretro.epvweb.server.VersionAdapter80;

import java.io.IOException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Stand-in for the PACS sign-in: GET /EPVWeb/login?user=NAME gives the browser a PACS session for
 * NAME (no password) and redirects to EPVWeb.jsp with the other query parameters.
 */
public class SignInServlet extends HttpServlet
{
	private static final long serialVersionUID = 1L;

	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException
	{
		String user = req.getParameter("user");
		if (user == null || user.isEmpty())
		{
			resp.sendError(400, "user=NAME missing");
			return;
		}
		req.getSession(true).setAttribute(VersionAdapter80.SESSION_USER, user);
		String query = ("&" + req.getQueryString()).replaceAll("&user=[^&]*", "");
		resp.sendRedirect("EPVWeb.jsp" + query.replaceFirst("^&", "?"));
	}
}
