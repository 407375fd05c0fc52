package com.calretro.epvweb.client;

import com.calretro.epvlib.erbase.ERArray;
import com.calretro.epvlib.erbase.ERImage;
import com.calretro.epvlib.erbase.ERScheduler;
import com.calretro.epvlib.erbase.ERSeries;
import com.calretro.epvlib.jvol.JTextureBlock;
import com.google.gwt.core.shared.GWT;
import com.google.gwt.http.client.URL;

/**
 * An image whose frame is split into texture blocks of at most BLOCK_SIZE x BLOCK_SIZE voxels,
 * downloaded one block per ERImageDownloadTask. Its thumbnail is a second ERImageGLn of the same
 * frame that downloads on its own.
 */
public class ERImageGLn extends ERImage
{
	public static final int BLOCK_SIZE = 256;

	private ERArray<JTextureBlock> m_Blocks = new ERArray<JTextureBlock>();
	private ERImageDownloadTask m_pTask = null;
	private int m_nProcessed = 0;

	public ERImageGLn(ERSeries series, String imageID, int width, int height, int bytesPerVoxel)
	{
		super(series, imageID, width, height, bytesPerVoxel);
		MakeBlocks();
		m_pThumb = new ERImageGLn(this);
	}

	/**
	 * The thumbnail of image.
	 */
	private ERImageGLn(ERImageGLn image)
	{
		super(image.m_pSeries, image.m_strImageID, image.m_nWidth, image.m_nHeight, image.m_nBytesPerVoxel);
		m_bThumb = true;
		MakeBlocks();
	}

	private void MakeBlocks()
	{
		for (int y = 0; y < m_nHeight; y += BLOCK_SIZE)
			for (int x = 0; x < m_nWidth; x += BLOCK_SIZE)
				m_Blocks.add(new JTextureBlock(this, m_Blocks.size(), x, y,
						Math.min(BLOCK_SIZE, m_nWidth - x), Math.min(BLOCK_SIZE, m_nHeight - y)));
	}

	@Override
	public ERArray<JTextureBlock> GetBlocks()
	{
		return m_Blocks;
	}

	/**
	 * "studyID/imageID", URL-encoded as a query value in the browser.
	 */
	public String AssembleFrameRequest()
	{
		String f = m_pSeries.GetParentStudy().GetStudyID() + "/" + m_strImageID;
		return GWT.isClient() ? URL.encodeQueryString(f) : f;
	}

	/**
	 * The first block not yet requested, or null.
	 */
	public JTextureBlock GetNextBlockToDownload()
	{
		for (int i = 0; i < m_Blocks.size(); i++)
			if (m_Blocks.get(i).status == 0)
				return m_Blocks.get(i);
		return null;
	}

	public boolean MoreToDownload()
	{
		return GetNextBlockToDownload() != null;
	}

	/**
	 * Queues task (a new one when null) at the image's priority; does nothing when no block is left
	 * to request or a task of this image is already queued.
	 */
	public void ScheduleDownload(ERImageDownloadTask task)
	{
		if (!MoreToDownload() || (m_pTask != null && ERScheduler.IsQueued(m_pTask)))
			return;
		m_pTask = task != null ? task : new ERImageDownloadTask(this, GetPriority());
		m_pTask.m_nPriority = GetPriority();
		ERScheduler.Schedule(m_pTask);
	}

	/**
	 * Moves the queued task to the new priority, or queues one when the image gained a priority.
	 */
	@Override
	protected void PriorityChanged()
	{
		if (m_pTask != null && ERScheduler.IsQueued(m_pTask))
			m_pTask.m_nPriority = GetPriority();
		else if (GetPriority() > 0)
			ScheduleDownload(null);
	}

	public void IncProcessed(int bytes)
	{
		m_nProcessed += bytes;
	}

	public void DownloadComplete()
	{
		m_pSeries.GetParentStudy().GetDoc().log("download done: " + (m_bThumb ? "thumbnail " : "image ") + m_strImageID
				+ ", " + m_nProcessed + " bytes processed");
	}
}
