/*
 * Drives the frame servlet through a mocked request and response and captures what it writes. A
 * block is compared with bytes cut from the sample pixel file. The test also checks the error code
 * for an unknown image, a path that climbs out and a block past the right edge.
 */
package com.calretro.epvweb.server;

import static org.junit.Assert.assertArrayEquals;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import imagemed.imsession.FrameServlet;

import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;

import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.Test;

public class FrameServletTest extends ServerTestBase
{
	/**
	 * Passes the parameters as strings, as a query would, and answers "GET" to getMethod so that
	 * service dispatches to doGet. The response is returned so that callers can verify sendError
	 * on it.
	 */
	private static HttpServletResponse get(String f, int x, int y, int w, int h, ByteArrayOutputStream out) throws Exception
	{
		HttpServletRequest req = mock(HttpServletRequest.class);
		when(req.getMethod()).thenReturn("GET");
		when(req.getParameter("f")).thenReturn(f);
		when(req.getParameter("x")).thenReturn("" + x);
		when(req.getParameter("y")).thenReturn("" + y);
		when(req.getParameter("w")).thenReturn("" + w);
		when(req.getParameter("h")).thenReturn("" + h);
		HttpServletResponse resp = mock(HttpServletResponse.class);
		when(resp.getOutputStream()).thenReturn(new ServletOutputStream()
		{
			public void write(int b)
			{
				out.write(b);
			}

			public boolean isReady()
			{
				return true;
			}

			public void setWriteListener(WriteListener l)
			{
			}
		});
		new FrameServlet().service(req, resp);
		return resp;
	}

	@Test
	public void block() throws Exception
	{
		byte[] raw = Files.readAllBytes(Paths.get("stubs/data/repository/processed/STUDY1/IMG203.raw"));
		byte[] want = new byte[20];
		// Cuts 5 voxels of 2 bytes from rows 31 and 32 of a 64-wide image, starting at column 30.
		// Row 31 starts at (31*64+30)*2 = 4028 and row 32 at 4156, giving 10 bytes from each.
		System.arraycopy(raw, (31 * 64 + 30) * 2, want, 0, 10);
		System.arraycopy(raw, (32 * 64 + 30) * 2, want, 10, 10);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		get("STUDY1/IMG203", 30, 31, 5, 2, out);
		assertArrayEquals(want, out.toByteArray());
		// The error calls reuse out only after the block has been compared, and the mocked
		// sendError writes nothing into it.
		verify(get("STUDY1/IMG999", 0, 0, 5, 2, out)).sendError(eq(404), anyString());
		verify(get("../STUDY1/IMG203", 0, 0, 5, 2, out)).sendError(eq(404), anyString());
		// A block at x 60 that is 5 wide ends at 65, past the width of 64, so a 400 is expected
		// rather than a 404.
		verify(get("STUDY1/IMG203", 60, 0, 5, 2, out)).sendError(eq(400), anyString());
	}
}
