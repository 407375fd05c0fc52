package com.calretro.epvlib.view;

/**
 * A moment in wall-clock time, for animations: Elapsed() is the milliseconds since Update().
 */
public class ERTimeStamp
{
	private double m_dTime = System.currentTimeMillis();

	public void Update()
	{
		m_dTime = System.currentTimeMillis();
	}

	public float Elapsed()
	{
		return (float)(System.currentTimeMillis() - m_dTime);
	}
}
