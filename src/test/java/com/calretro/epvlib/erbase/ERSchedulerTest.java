/*
 * Tests ERScheduler's priority queue and ERImageGLn's split into download blocks. timers makes a
 * fake timer factory whose timers run their task at once or never, which keeps scheduling
 * synchronous. The queue and running task are static, so reset clears both before every test.
 */
package com.calretro.epvlib.erbase;

import static org.junit.Assert.*;

import com.calretro.epvweb.client.ERImageGLn;
import com.calretro.epvlib.jvol.JTextureBlock;
import org.junit.Before;
import org.junit.Test;

public class ERSchedulerTest
{
	static ERTimerFactory timers(final boolean fire)
	{
		return new ERTimerFactory() {
			public ERTimer createTimer(final Runnable task)
			{
				return new ERTimer() {
					public void schedule(int delayMillis) { if (fire) task.run(); }
					public void cancel() { }
				};
			}
		};
	}

	/**
	 * Collects task names in the order they run.
	 */
	StringBuilder ran = new StringBuilder();

	ERSchedulable task(final String name, int priority)
	{
		ERSchedulable t = new ERSchedulable() {
			public void Run() { ran.append(name); }
		};
		t.m_nPriority = priority;
		return t;
	}

	@Before
	public void reset()
	{
		ERScheduler.s_Queue.clear();
		ERScheduler.s_Running = null;
	}

	@Test
	public void runsHighestFirstOneAtATime()
	{
		// Timers fire at once, so A starts as soon as it is scheduled and later tasks wait in the
		// queue.
		ERScheduler.SetTimerFactory(timers(true));
		ERSchedulable a = task("A", 1);
		ERScheduler.Schedule(a);
		ERScheduler.Schedule(task("B", 1));
		ERScheduler.Schedule(task("C", 5));
		ERScheduler.Schedule(task("D", 3));
		assertEquals("A", ran.toString());
		// When the running task finishes, the highest queued priority goes next: C (5), then D
		// (3), then B (1).
		a.Finished();
		assertEquals("AC", ran.toString());
		a.Finished(); // not the running task: nothing happens
		assertEquals("AC", ran.toString());
		ERScheduler.s_Running.Finished();
		ERScheduler.s_Running.Finished();
		assertEquals("ACDB", ran.toString());
	}

	@Test
	public void imageSplitsIntoBlocksAndKeepsOneQueuedTask()
	{
		ERScheduler.SetTimerFactory(timers(false));
		ERStudy study = new ERStudy(new ERDoc(), "srv");
		ERSeries series = new ERSeries(study, "1.2", "CT", "AX");
		ERImageGLn img = new ERImageGLn(series, "IMG1", 600, 300, 2);
		series.AddImage(img);
		assertEquals("/IMG1", img.AssembleFrameRequest());
		ERArray<JTextureBlock> b = img.GetBlocks();
		// In 256-pixel blocks, 600 x 300 gives 3 columns (256, 256, 88) by 2 rows (256, 44),
		// counted row by row; block 5 is the 88 x 44 corner at 2 bytes per voxel.
		assertEquals(6, b.size());
		assertEquals(512f, b.get(2).tile_pos.x, 0);
		assertEquals(88f, b.get(2).texture_size.x, 0);
		assertEquals(256f, b.get(5).tile_pos.y, 0);
		assertEquals(88 * 44 * 2, b.get(5).GetDataSizeInBytes());
		assertTrue(img.GetThumbnail().IsThumb());
		assertEquals(6, img.GetThumbnail().GetBlocks().size());

		// Priorities are held per window; the one queued task takes the highest, 30, and drops to
		// 10 once window 1's priority is cleared.
		img.SetPriority(0, 10);
		img.SetPriority(1, 30);
		img.ScheduleDownload(null);
		assertEquals(1, ERScheduler.s_Queue.size());
		assertEquals(30, ERScheduler.s_Queue.get(0).m_nPriority);
		img.ClearPriority(1, true);
		assertEquals(10, ERScheduler.s_Queue.get(0).m_nPriority);

		// With every block at status 1 nothing is left to fetch, so no task is queued.
		for (int i = 0; i < b.size(); i++)
			b.get(i).status = 1;
		assertNull(img.GetNextBlockToDownload());
		ERScheduler.s_Queue.clear();
		img.ScheduleDownload(null);
		assertEquals(0, ERScheduler.s_Queue.size());
	}
}
