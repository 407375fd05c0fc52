/*
 * Reads the hanging XML from the users folder, and a study descriptor and light values from the
 * sample repository. It also reads .ima annotation files from a temporary repository. A study path
 * that climbs out must either throw or come back empty.
 */
package com.calretro.epvweb.server;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.calretro.epvweb.shared.ima.ERIma;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;

public class StudyServiceTest extends ServerTestBase
{
	@Test
	public void hanging() throws Exception
	{
		TestServlet s = new TestServlet("ann", "10.0.0.1");
		// Before the file exists getXml gives null. The file sits at the top of USERS_DATA, not in
		// the user's folder.
		assertNull(s.getXml());
		write(new File(users, "Hanging.xml"), "<hanging>\n</hanging>\n");
		assertEquals("<hanging>\n</hanging>\n", s.getXml());
	}

	@Test
	public void descriptorAndLightData()
	{
		TestServlet s = new TestServlet("ann", "10.0.0.1");
		assertTrue(s.getStudyDescriptor("STUDY1", "local").startsWith("<study id=\"STUDY1\""));
		try
		{
			s.getStudyDescriptor("../processed/STUDY1", "local");
			fail();
		}
		catch (IllegalArgumentException e)
		{
			// refused
		}
		// body, outside the body, aorta, outside the image
		float[] v = s.getImageLightData("STUDY1", "IMG203", new float[] { 32, 32, 0, 0, 36, 30, 70, 5 });
		assertArrayEquals(new float[] { 200, 0, 800, Float.NaN }, v, 0f);
	}

	@Test
	public void ima() throws Exception
	{
		File repo = tmp.newFolder("repo");
		// The repository is repointed for this test only, and setUpFolders restores the sample for
		// the next test.
		System.setProperty("REPOSITORY", repo.getPath());
		write(new File(repo, "processed/S/A.ima"), "version 1\nruler 1 2 3 4\n");
		write(new File(repo, "processed/S/A.ima1"), "free 1 1 2 2 3 3\n");
		write(new File(repo, "processed/X.ima"), "ruler 0 0 1 1\n");
		TestServlet s = new TestServlet("ann", "10.0.0.1");
		// Expects A.ima and then A.ima1, with the "version 1" line left out of the annotations.
		// The climbing forms and the bare folder S give empty lists, not the exception that
		// getStudyDescriptor throws.
		ArrayList<ERIma> got = s.getIma("S/A");
		assertEquals(2, got.size());
		assertEquals(Arrays.asList("ruler 1 2 3 4"), got.get(0).annotations);
		assertEquals(Arrays.asList("free 1 1 2 2 3 3"), got.get(1).annotations);
		assertTrue(s.getIma("S/../X").isEmpty());
		assertTrue(s.getIma("../processed/S/A").isEmpty());
		assertTrue(s.getIma("S").isEmpty());
	}
}
