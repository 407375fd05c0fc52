package imagemed.imsession;

import imagemed.util.RepositoryHandler;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Stand-in for the PACS frame server /cases/frame.jsp?f=STUDY/IMAGE&amp;x=&amp;y=&amp;w=&amp;h=: the
 * voxels of the block, row-major, as stored in the image's pixel file (width, height and bytes per
 * voxel from the study's study.xml). 404 for an unknown frame, 400 for a block outside the image.
 */
public class FrameServlet extends HttpServlet
{
	private static final long serialVersionUID = 1L;

	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException
	{
		String[] f = String.valueOf(req.getParameter("f")).split("/");
		String dir = RepositoryHandler.createDirectory(RepositoryHandler.PROCESSED, f[0], false);
		Element image = null;
		if (f.length == 2 && f[0].matches("[\\w.-]+") && !f[0].matches("\\.+"))
		{
			try
			{
				NodeList list = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(dir, "study.xml")).getElementsByTagName("image");
				for (int i = 0; i < list.getLength(); i++)
				{
					if (((Element) list.item(i)).getAttribute("id").equals(f[1]))
						image = (Element) list.item(i);
				}
			}
			catch (Exception e)
			{
				// no readable descriptor: unknown frame
			}
		}
		if (image == null)
		{
			resp.sendError(404, "Unknown frame");
			return;
		}
		int width = Integer.parseInt(image.getAttribute("width"));
		int height = Integer.parseInt(image.getAttribute("height"));
		int bpv = Integer.parseInt(image.getAttribute("bpv"));
		int x, y, w, h;
		try
		{
			x = Integer.parseInt(req.getParameter("x"));
			y = Integer.parseInt(req.getParameter("y"));
			w = Integer.parseInt(req.getParameter("w"));
			h = Integer.parseInt(req.getParameter("h"));
		}
		catch (NumberFormatException e)
		{
			x = y = w = h = -1;
		}
		if (x < 0 || y < 0 || w <= 0 || h <= 0 || x > width - w || y > height - h)
		{
			resp.sendError(400, "Block outside the image");
			return;
		}
		byte[] block = new byte[w * h * bpv];
		try (RandomAccessFile raf = new RandomAccessFile(new File(dir, f[1] + ".raw"), "r"))
		{
			for (int row = 0; row < h; row++)
			{
				raf.seek(((long) (y + row) * width + x) * bpv);
				raf.readFully(block, row * w * bpv, w * bpv);
			}
		}
		resp.setContentType("application/octet-stream");
		resp.setContentLength(block.length);
		resp.getOutputStream().write(block);
	}
}
