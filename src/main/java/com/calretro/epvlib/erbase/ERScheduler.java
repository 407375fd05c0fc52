package com.calretro.epvlib.erbase;

/**
 * Runs scheduled tasks one at a time, the highest priority first (the earliest queued among
 * equals). Each task starts from a host timer; nothing runs until the host sets its timer factory.
 */
public class ERScheduler
{
	static ERArray<ERSchedulable> s_Queue = new ERArray<ERSchedulable>();
	static ERSchedulable s_Running = null;
	private static ERTimerFactory s_Factory = null;
	private static ERTimer s_Timer = null;
	private static boolean s_bTimerSet = false;

	public static void SetTimerFactory(ERTimerFactory factory)
	{
		if (s_Timer != null)
			s_Timer.cancel();
		s_Factory = factory;
		s_Timer = null;
		s_bTimerSet = false;
		Kick();
	}

	/**
	 * Queues the task (once) and starts it when no task is running.
	 */
	public static void Schedule(ERSchedulable task)
	{
		if (!s_Queue.contains(task))
			s_Queue.add(task);
		Kick();
	}

	/**
	 * Whether the task waits in the queue (a running task is no longer queued).
	 */
	public static boolean IsQueued(ERSchedulable task)
	{
		return s_Queue.contains(task);
	}

	static void TaskFinished(ERSchedulable task)
	{
		if (s_Running != task)
			return;
		s_Running = null;
		Kick();
	}

	private static void Kick()
	{
		if (s_Running != null || s_bTimerSet || s_Queue.isEmpty() || s_Factory == null)
			return;
		if (s_Timer == null)
			s_Timer = s_Factory.createTimer(new Runnable() {
				public void run()
				{
					RunNext();
				}
			});
		s_bTimerSet = true;
		s_Timer.schedule(1);
	}

	private static void RunNext()
	{
		s_bTimerSet = false;
		if (s_Running != null || s_Queue.isEmpty())
			return;
		int best = 0;
		for (int i = 1; i < s_Queue.size(); i++)
			if (s_Queue.get(i).m_nPriority > s_Queue.get(best).m_nPriority)
				best = i;
		s_Running = s_Queue.remove(best);
		s_Running.Run();
	}
}
