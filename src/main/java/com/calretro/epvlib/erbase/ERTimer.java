package com.calretro.epvlib.erbase;

/**
 * A one-shot timer the host creates; schedule runs its task once after the delay.
 */
public interface ERTimer
{
	void schedule(int delayMillis);

	void cancel();
}
