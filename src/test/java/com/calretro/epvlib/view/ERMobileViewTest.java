/*
 * Tests ERMobileView on an 800 x 600 canvas. It covers layouts given as grid rows or as percent
 * rectangles, claiming and freeing monitor slots, a thumbnail's header following a move, and tiles
 * that follow another tile's slice or draw localizer lines.
 */
package com.calretro.epvlib.view;

import static org.junit.Assert.*;
import static org.mockito.Mockito.mock;

import com.calretro.epvlib.erbase.ERArray;
import com.calretro.epvlib.erbase.ERDoc;
import com.calretro.epvlib.erbase.ERImage;
import com.calretro.epvlib.erbase.ERSeries;
import com.calretro.epvlib.erbase.ERStudy;
import com.calretro.epvlib.math.Vector3f;

import java.util.Arrays;

import org.junit.Test;

public class ERMobileViewTest
{
	private static ERArray<int[]> rows(int[]... r)
	{
		return new ERArray<int[]>(new java.util.ArrayList<int[]>(Arrays.asList(r)));
	}

	private static ERMobileView view()
	{
		ERMobileView v = new ERMobileView(mock(ERViewApp.class), null, new ERDoc(), false);
		v.SetSize(800, 600);
		return v;
	}

	private static void assertRect(ERWidget w, int x, int y, int width, int height)
	{
		assertArrayEquals(new int[] { x, y, width, height }, new int[] { w.PosX(), w.PosY(), w.Width(), w.Height() });
	}

	@Test
	public void gridLayoutRoundTripsAndTilesTheCanvas()
	{
		ERMobileView v = view();
		ERArray<String> descs = new ERArray<String>();
		descs.add("AXIAL");
		// Header row {0} makes a grid: {3, 2} gives 3 columns by 2 rows, and the descriptions not
		// given are padded with empty strings.
		v.makeLayout(rows(new int[] { 0 }, new int[] { 3, 2 }), descs);
		assertEquals(2, v.getLayout().size());
		assertArrayEquals(new int[] { 3, 2 }, v.getLayout().get(1));
		assertEquals(Arrays.asList("AXIAL", "", "", "", "", ""), v.getLayoutDescs());
		assertEquals(6, v.getTiles().size());
		// 800 / 3 is not whole: columns start at 0, 266 and 533, and the last is 267 wide so that
		// it ends at 800.
		assertRect(v.getTiles().get(0), 0, 0, 266, 300);
		assertRect(v.getTiles().get(5), 533, 300, 267, 300);
	}

	@Test
	public void percentLayoutRoundTripsAndPlacesEachTile()
	{
		ERMobileView v = view();
		// Header {1} means percent rectangles of x, y, width, height: {25, 50, 75, 50} becomes 200
		// to 800 across and 300 to 600 down.
		ERArray<int[]> l = rows(new int[] { 1 }, new int[] { 0, 0, 25, 100 }, new int[] { 25, 0, 75, 50 }, new int[] { 25, 50, 75, 50 });
		ERArray<String> descs = new ERArray<String>();
		descs.add("LOCALIZER");
		descs.add("AXIAL");
		descs.add("");
		v.makeLayout(l, descs);
		assertEquals(4, v.getLayout().size());
		for (int i = 0; i < 4; i++)
			assertArrayEquals(l.get(i), v.getLayout().get(i));
		assertEquals(descs, v.getLayoutDescs());
		assertRect(v.getTiles().get(0), 0, 0, 200, 600);
		assertRect(v.getTiles().get(2), 200, 300, 600, 300);
	}

	@Test
	public void monitorSlotsRefuseHeldMonitorsAndFreeAgain()
	{
		ERMobileView v = view();
		assertTrue(v.addWindow(1920, 1080, 0, 0));
		assertFalse(v.addWindow(1920, 1080, 0, 0));
		assertTrue(v.addWindow(1280, 1024, 1920, 0));
		v.setCurrentWindow(1920, 1080, 0, 0);
		assertEquals(2, v.getWindowsArray().size());
		// The current window's monitor is offered only after the other one is taken.
		MyWindow w = v.getFreeWindow();
		assertEquals(1920, w.px);
		w.index = 2;
		w.free = false;
		assertSame(v.getCurrentWindow(), v.getFreeWindow());
		v.getCurrentWindow().free = false;
		assertNull(v.getFreeWindow());
		// Freeing window index 2 releases its slot and resets the index to -1.
		v.freeWindow(2);
		assertSame(w, v.getFreeWindow());
		assertEquals(-1, w.index);
		v.clearWindows();
		assertNull(v.getFreeWindow());
		assertNull(v.getCurrentWindow());
	}

	private static ERImage image(ERSeries s, String id, float y, float z, Vector3f col)
	{
		ERImage im = new ERImage(s, id, 64, 64, 2);
		im.SetInfo(1, 1, 400, 40, new Vector3f(-32, y, z), new Vector3f(1, 0, 0), col, false);
		s.AddImage(im);
		return im;
	}

	@Test
	public void movedThumbnailTakesItsHeaderAlong()
	{
		ERMobileView v = view();
		ERSeries s = new ERSeries(new ERStudy(new ERDoc(), "srv"), "2", "CT", "AXIAL");
		ERThumbnail t = new ERThumbnail(v, v.getTiles().get(0), true, true, image(s, "A0", 0, 0, new Vector3f(0, 1, 0)), true);
		t.SetRenderer(v.renderer);
		// The second Resize moves the thumbnail from x 10 to x 300; its header has to follow.
		t.Resize(10, 20, 200, 150);
		t.Resize(300, 20, 200, 150);
		assertRect(t.m_wHeader, 300, 20, 200, t.m_wHeader.Height());
	}

	@Test
	public void linkedTilesFollowTheSliceAndCrossingPlanesGiveLocalizerLines()
	{
		ERDoc doc = new ERDoc();
		// The anonymous subclass sets m_strStudyID, which the constructor does not take.
		ERStudy st = new ERStudy(doc, "srv") {{ m_strStudyID = "S1"; }};
		ERSeries loc = new ERSeries(st, "1", "CT", "LOCALIZER"), ax = new ERSeries(st, "2", "CT", "AXIAL");
		// The localizer is coronal, placed at y 0 with its columns running down from z 32; the
		// axials lie 10 apart from z -20 to z 20.
		ERImage coronal = image(loc, "L", 0, 32, new Vector3f(0, 0, -1));
		for (int i = 0; i < 5; i++)
			image(ax, "A" + i, -32, -20 + 10 * i, new Vector3f(0, 1, 0));
		st.AddSeries(loc);
		st.AddSeries(ax);
		doc.AddStudy(st);
		ERMobileView v = view();
		v.SetDoc(doc);
		v.doGrid(3, 1);
		ERTileView a = v.getTiles().get(0), b = v.getTiles().get(1), l = v.getTiles().get(2);
		a.SetImage(ax.GetImage(0));
		b.SetImage(ax.GetImage(0));
		l.SetImage(coronal);
		// b shows the same series as a, so it follows a to image 3; l shows another series and
		// keeps its image.
		a.Scroll(3);
		assertSame(ax.GetImage(3), b.getImage());
		assertSame(coronal, l.getImage());
		b.SetLinking();
		a.Scroll(-1);
		assertSame(ax.GetImage(3), b.getImage());

		assertNull(a.LocalizerLine(ax.GetImage(0)));
		// Axial 3 lies at z 10, above the localizer's middle, and crosses it in a horizontal line
		// starting at x -1.
		float[] line = l.LocalizerLine(ax.GetImage(3));
		assertEquals(line[1], line[3], 1e-5f);
		assertEquals(-1, line[0], 1e-5f);
		assertTrue(line[1] > 0);
		// The coronal at y 0 falls near the middle of an axial spanning y -32 to 32.
		line = a.LocalizerLine(coronal);
		assertEquals(line[1], line[3], 1e-5f);
		assertTrue(line[1] < 0 && line[1] > -0.1f);
	}
}
