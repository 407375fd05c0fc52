/*
 * Saves, reads, lists and deletes a layout under the user's own name and one under a group.
 * Layouts are compared through a text form. Group or layout names holding ".." must be refused
 * with IllegalArgumentException.
 */
package com.calretro.epvweb.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.calretro.epvweb.shared.EPVWebLayoutSetup;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;

public class LayoutServiceTest extends ServerTestBase
{
	/**
	 * int[] has no content-aware toString, so deepToString is applied to each layout's rows and
	 * the description lists are appended. Equal text therefore means equal contents; the first
	 * layout gives "[[1, 2], [3]]".
	 */
	private static String text(EPVWebLayoutSetup l)
	{
		String ret = "";
		for (ArrayList<int[]> rows : l.layouts)
			ret += Arrays.deepToString(rows.toArray());
		return ret + l.layoutsDescs;
	}

	@Test
	public void roundTrip()
	{
		EPVWebLayoutSetup l = new EPVWebLayoutSetup();
		l.layouts.add(new ArrayList<int[]>(Arrays.asList(new int[] { 1, 2 }, new int[] { 3 })));
		l.layouts.add(new ArrayList<int[]>(Arrays.asList(new int[] { 1 })));
		l.layoutsDescs.add(new ArrayList<String>(Arrays.asList("LOCALIZER", "AXIAL")));
		l.layoutsDescs.add(new ArrayList<String>(Arrays.asList("AXIAL")));
		TestServlet s = new TestServlet("ann", "10.0.0.1");
		s.saveLayout("two", l);
		s.saveLayout("radiology", "team", l);
		assertEquals(text(l), text(s.getLayout("two")));
		assertEquals(text(l), text(s.getLayout("radiology", "team")));
		assertEquals(Arrays.asList("two"), s.getLayoutsList());
		assertEquals(Arrays.asList("team"), s.getLayoutsList("radiology"));
		s.deleteLayout("two");
		s.deleteLayout("radiology", "team");
		// After deletion the personal layout reads as null, while the group list reads as empty
		// rather than null.
		assertNull(s.getLayout("two"));
		assertTrue(s.getLayoutsList("radiology").isEmpty());
	}

	@Test
	public void climbingOutIsRefused()
	{
		TestServlet s = new TestServlet("ann", "10.0.0.1");
		// The climbing part sits once in the layout name and once in the group, so both must be
		// checked.
		for (String[] bad : new String[][] { { "radiology", "../../../x" }, { "..", "team" } })
		{
			try
			{
				s.saveLayout(bad[0], bad[1], new EPVWebLayoutSetup());
				fail(bad[0] + " " + bad[1]);
			}
			catch (IllegalArgumentException e)
			{
				// refused
			}
		}
	}
}
