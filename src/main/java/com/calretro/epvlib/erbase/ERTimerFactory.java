package com.calretro.epvlib.erbase;

/**
 * Makes timers for the library; the host application implements it (a GWT Timer in the browser).
 */
public interface ERTimerFactory
{
	ERTimer createTimer(Runnable task);
}
