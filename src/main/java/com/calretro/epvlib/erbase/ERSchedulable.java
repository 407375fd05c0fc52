package com.calretro.epvlib.erbase;

/**
 * A task that ERScheduler runs; a higher m_nPriority runs sooner. The task must call Finished()
 * when its work is done (possibly later, from a callback) so the scheduler runs the next one.
 */
public abstract class ERSchedulable
{
	public int m_nPriority;

	public abstract void Run();

	public void Finished()
	{
		ERScheduler.TaskFinished(this);
	}
}
