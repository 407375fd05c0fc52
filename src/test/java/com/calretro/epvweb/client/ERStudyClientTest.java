/*
 * Checks the download priorities that viewer windows give to images and thumbnails, and how
 * clearing a window and lostChild take them back. A timer factory whose timers never run keeps
 * queued downloads from starting, so the priorities stay as set. Two studies are built under one
 * ERDocClient. Window 0 sets selector and image-view priorities, window 2 sets combined-view
 * priorities, and then window 2 is cleared. ERDoc.CurrentWindow is static, so the test puts it
 * back to 0 at the end.
 */
package com.calretro.epvweb.client;

import static org.junit.Assert.*;
import static com.calretro.epvweb.client.ERStudyClient.IMAGE_PRIORITY;
import static com.calretro.epvweb.client.ERStudyClient.THUMB_PRIORITY;

import com.calretro.epvlib.erbase.ERArray;
import com.calretro.epvlib.erbase.ERDoc;
import com.calretro.epvlib.erbase.ERScheduler;
import com.calretro.epvlib.erbase.ERSeries;
import com.calretro.epvlib.erbase.ERTimer;
import com.calretro.epvlib.erbase.ERTimerFactory;
import org.junit.Test;

public class ERStudyClientTest
{
	/**
	 * Builds one series per entry of sizes, each holding that many 64x64 images, and registers the
	 * study with doc. For example, study(doc, 1, 5, 2) gives S0 with one image, S1 with five and
	 * S2 with two.
	 */
	static ERStudyClient study(ERDocClient doc, int... sizes)
	{
		ERStudyClient st = new ERStudyClient(doc, "srv");
		doc.AddStudy(st);
		for (int s = 0; s < sizes.length; s++) {
			ERSeries se = new ERSeries(st, "S" + s, "CT", "");
			for (int i = 0; i < sizes[s]; i++)
				se.AddImage(new ERImageGLn(se, "I" + s + i, 64, 64, 1));
			st.AddSeries(se);
		}
		return st;
	}

	/**
	 * p reads the priority of image i of series s, and t reads the priority of the thumbnail of
	 * the first image of series s.
	 */
	static int p(ERStudyClient st, int s, int i) { return st.GetSeries(s).GetImage(i).GetPriority(); }
	static int t(ERStudyClient st, int s) { return st.GetSeries(s).GetImage(0).GetThumbnail().GetPriority(); }

	@Test
	public void prioritiesPerWindow()
	{
		// queued downloads never start here
		ERScheduler.SetTimerFactory(new ERTimerFactory() {
			public ERTimer createTimer(Runnable task)
			{
				return new ERTimer() {
					public void schedule(int delayMillis) { }
					public void cancel() { }
				};
			}
		});
		ERDocClient doc = new ERDocClient();
		ERStudyClient a = study(doc, 1, 5, 2);
		ERStudyClient b = study(doc, 2);

		ERDoc.CurrentWindow = 0;
		doc.SelectorViewPriorities(0, 1, 2);
		// Expects selector priorities to reach only thumbnails: series 1 gets THUMB_PRIORITY and
		// series 2 one less, while series 0 and the images keep 0.
		assertArrayEquals(new int[] { 0, THUMB_PRIORITY, THUMB_PRIORITY - 1, 0 },
				new int[] { t(a, 0), t(a, 1), t(a, 2), p(a, 1, 0) });
		a.ImageViewPriorities(1, 2);
		// Expects priority to fall with distance from the image in view. Image 2 gets
		// IMAGE_PRIORITY, images 1 and 3 one less and image 0 two less, while series 2 and the
		// thumbnails stay as they were.
		assertArrayEquals(new int[] { IMAGE_PRIORITY, IMAGE_PRIORITY - 1, IMAGE_PRIORITY - 1, IMAGE_PRIORITY - 2, 0, THUMB_PRIORITY },
				new int[] { p(a, 1, 2), p(a, 1, 1), p(a, 1, 3), p(a, 1, 0), p(a, 2, 0), t(a, 1) });

		ERDoc.CurrentWindow = 2;
		ERArray<int[]> entries = new ERArray<int[]>();
		entries.add(new int[] { 0, 1, 4 });
		entries.add(new int[] { 0, 2, 1 });
		// Series 1 image 3 reads IMAGE_PRIORITY - 1, the value window 0 set, so where windows
		// overlap the higher value is the one read.
		doc.CombinedViewPriorities(entries);
		// window 0 still holds its own (higher) priorities on series 1
		assertArrayEquals(new int[] { IMAGE_PRIORITY, IMAGE_PRIORITY - 1, IMAGE_PRIORITY - 3, IMAGE_PRIORITY - 1, THUMB_PRIORITY },
				new int[] { p(a, 1, 4), p(a, 2, 1), p(a, 2, 0), p(a, 1, 3), t(b, 0) });

		// Clearing window 2 drops what it alone set to 0. Window 0's values return, for example
		// image 4 of series 1 goes back to IMAGE_PRIORITY - 2, its distance of 2 from image 2.
		doc.clearPriority(2);
		assertArrayEquals(new int[] { 0, 0, IMAGE_PRIORITY, IMAGE_PRIORITY - 2 },
				new int[] { p(a, 2, 1), t(b, 0), p(a, 1, 2), p(a, 1, 4) });
		// A second lostChild on the same window expects 0. Only after lostChild(0) does window 0's
		// top image fall to 0.
		assertEquals(8, doc.lostChild(2));
		assertEquals(0, doc.lostChild(2));
		assertEquals(7, doc.lostChild(0));
		assertEquals(0, p(a, 1, 2));
		ERDoc.CurrentWindow = 0;
	}
}
