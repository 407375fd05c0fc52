/*
 * Saves and loads viewer settings under FACTORY_DEFAULT, USER_DEFAULT, COMPUTER_DEFAULT and custom
 * names. The tests check which file each name uses, which name falls back to which, and that
 * another user's settings and climbing names are refused or ignored.
 */
package com.calretro.epvweb.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.calretro.epvweb.shared.EPVUserSettingsData;

import java.io.File;
import java.util.Arrays;

import org.junit.Test;

public class UserSettingsTest extends ServerTestBase
{
	@Test
	public void saveAndLoad() throws Exception
	{
		TestServlet s = new TestServlet("ann", "10.0.0.1");
		// A user with nothing saved reads the platform defaults.
		EPVUserSettingsData d = s.loadSettings("USER_DEFAULT");
		assertEquals("#000000", d.BACKGROUND_COLOR);
		d.BACKGROUND_COLOR = "#123456";
		d.REPORT_AREA_WIDTH = 40;
		s.saveSettings("USER_DEFAULT", d);
		d.BACKGROUND_COLOR = "#ffffff";
		// FACTORY_DEFAULT is shared in users/WebViewerSettings.rec, and saving it here must leave
		// USER_DEFAULT at #123456.
		s.saveSettings("FACTORY_DEFAULT", d);
		assertEquals("#123456", s.loadSettings("USER_DEFAULT").BACKGROUND_COLOR);
		// With no file for this address, COMPUTER_DEFAULT expects the 40 saved under USER_DEFAULT.
		assertEquals(40, s.loadSettings("COMPUTER_DEFAULT").REPORT_AREA_WIDTH);
		// A file for the address that holds only MENU_COLOR: keys missing from it must then read
		// 30, the platform default of webviewer_reportarea_size, not the 40 saved earlier.
		write(new File(users, "ann/Settings/10.0.0.1.rec"), "MENU_COLOR=#abcdef\n");
		EPVUserSettingsData c = s.loadSettings("COMPUTER_DEFAULT");
		assertEquals("#abcdef", c.MENU_COLOR);
		assertEquals(30, c.REPORT_AREA_WIDTH);
		// loadSettingsUrl gives one "KEY:value" line per setting, and the two keys are expected
		// next to each other in this order.
		assertTrue(s.loadSettingsUrl("ann", "USER_DEFAULT").contains("BACKGROUND_COLOR:#123456\nDOUBLE_CLICK_SPEED:500.0\n"));
	}

	@Test
	public void namedSettingsKeepTheirOwnFiles() throws Exception
	{
		TestServlet s = new TestServlet("ann", "10.0.0.1");
		EPVUserSettingsData d = s.loadSettings("USER_DEFAULT");
		d.MENU_COLOR = "#010203";
		d.HELP_STATE = 1;
		s.saveSettings("COMPUTER_DEFAULT", d);
		d.MENU_COLOR = "#040506";
		s.saveSettings("night", d);
		// Saving COMPUTER_DEFAULT and a custom name must leave USER_DEFAULT at the default
		// #4c4c4c.
		assertEquals("#4c4c4c", s.loadSettings("USER_DEFAULT").MENU_COLOR);
		assertEquals("#010203", s.loadSettings("COMPUTER_DEFAULT").MENU_COLOR);
		assertEquals(1, s.loadSettings("COMPUTER_DEFAULT").HELP_STATE);
		assertEquals("#040506", s.loadSettings("night").MENU_COLOR);
		assertTrue(s.getSavedSettingsList().contains("night"));

		d.BACKGROUND_COLOR = "#123456";
		s.saveSettings("USER_DEFAULT", d);
		// FACTORY_DEFAULT must ignore every save of this user: the background stays #000000 and
		// HELP_STATE reads 0.
		EPVUserSettingsData f = s.loadSettings("FACTORY_DEFAULT");
		assertEquals("#000000", f.BACKGROUND_COLOR);
		assertEquals(0, f.HELP_STATE);
	}

	@Test(expected = IllegalArgumentException.class)
	public void anotherUsersSettingsAreRefused() throws Exception
	{
		// Bob asks for ann's settings, which must throw.
		new TestServlet("bob", "10.0.0.2").loadSettings("ann", "USER_DEFAULT");
	}

	@Test
	public void deleteAndList() throws Exception
	{
		TestServlet s = new TestServlet("ann", "10.0.0.1");
		EPVUserSettingsData d = s.loadSettings("USER_DEFAULT");
		d.BACKGROUND_COLOR = "#123456";
		s.saveSettings("USER_DEFAULT", d);
		// After the delete, USER_DEFAULT reads the defaults again, and the shared factory file
		// must exist.
		s.deleteSettings("USER_DEFAULT");
		assertEquals("#000000", s.loadSettings("USER_DEFAULT").BACKGROUND_COLOR);
		assertTrue(new File(users, "WebViewerSettings.rec").exists());

		File mine = write(new File(users, "ann/Settings/Custom/mine.rec"), "");
		File keep = write(new File(users, "ann/Settings/keep.rec"), "");
		// The three fixed names come first, then the files found in Settings/Custom; keep.rec,
		// which sits directly under Settings, is not listed.
		assertEquals(Arrays.asList("FACTORY_DEFAULT", "USER_DEFAULT", "COMPUTER_DEFAULT", "mine"), s.getSavedSettingsList());
		// Seen from Custom, "../keep" would reach Settings/keep.rec, which must survive, while
		// "mine" is deleted.
		s.deleteSettings("../keep");
		s.deleteSettings("mine");
		assertTrue(keep.exists());
		assertFalse(mine.exists());
	}
}
