/*
 * Saves monitor setups for a user, a browser kind and a client address, and reads them back. A
 * kind starting with NATIVE names another user, whose Native folder receives the file. A climbing
 * kind must be refused, and a save when ten files already exist must drop the one with the lowest
 * timestamp.
 */
package com.calretro.epvweb.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.calretro.epvweb.shared.EPVWebMonitorSetup;
import com.calretro.epvweb.shared.MyMonitor;

import java.io.File;

import org.junit.Test;

public class MonitorSetupTest extends ServerTestBase
{
	private static EPVWebMonitorSetup setup()
	{
		EPVWebMonitorSetup set = new EPVWebMonitorSetup();
		set.monitors.add(new MyMonitor(0, 0, 1920, 1080, 0));
		set.monitors.add(new MyMonitor(1920, 0, 1280, 1024, 1));
		return set;
	}

	@Test
	public void saveAndGet()
	{
		TestServlet s = new TestServlet("ann", "10.0.0.1");
		s.saveSetup("Chrome", setup());
		EPVWebMonitorSetup got = s.getSetup("Chrome");
		assertEquals("ann", got.user);
		assertEquals(1280, got.monitors.get(1).width);
		// Expects the second monitor's content to read -1 after the round trip, although it was
		// built with 1.
		assertEquals(0, got.monitors.get(0).content);
		assertEquals(-1, got.monitors.get(1).content);
		// The same user at another address finds no setup, so setups are kept per address.
		assertNull(new TestServlet("ann", "10.0.0.2").getSetup("Chrome"));

		s.saveSetup("NATIVEbob", setup());
		assertTrue(new File(users, "bob/monitorsetups/Native/10.0.0.1.rec").exists());
		assertEquals("bob", s.getSetup("NATIVEbob").user);
		try
		{
			s.saveSetup("../../x", setup());
			assertTrue("climbing out was accepted", false);
		}
		catch (IllegalArgumentException e)
		{
			// Also checks that nothing was written beside the users folder before the refusal.
			assertFalse(new File(users.getParentFile(), "x").exists());
		}
	}

	@Test
	public void eleventhSetupDropsTheOldest() throws Exception
	{
		// Seeds ten files: old.rec with timestamp 5 and h1 to h9 with 101 to 109. One more save
		// must remove old.rec and leave the count at 10.
		File dir = new File(users, "ann/monitorsetups/Chrome");
		File old = write(new File(dir, "old.rec"), "timestamp=5\n");
		for (int i = 1; i < 10; i++)
			write(new File(dir, "h" + i + ".rec"), "timestamp=" + (100 + i) + "\n");
		new TestServlet("ann", "10.0.0.9").saveSetup("Chrome", setup());
		assertFalse(old.exists());
		assertEquals(10, dir.list().length);
	}
}
