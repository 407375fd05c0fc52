package com.calretro.pacs.common.descriptors.session;

/**
 * Stand-in for the PACS's browser description; only tells iPhone, iPad and iPod agents.
 */
public class BrowserInfo
{
	private final String m_sUserAgent;

	public BrowserInfo(Object x, String userAgent)
	{
		m_sUserAgent = userAgent == null ? "" : userAgent;
	}

	public boolean isiDevice()
	{
		return m_sUserAgent.contains("iPhone") || m_sUserAgent.contains("iPad") || m_sUserAgent.contains("iPod");
	}
}
