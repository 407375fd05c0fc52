package com.calretro.epvlib.erbase;

import com.calretro.epvlib.annotation.AnnotationBase;
import com.calretro.epvlib.jvol.JTextureBlock;
import com.calretro.epvlib.math.Vector3f;

/**
 * One image (frame) of a series: its size, voxel format, display window and patient-space
 * geometry, and the download priorities the viewer windows gave it. A window keeps one priority
 * entry here; the image's priority is the highest entry (0 without any). The user's annotations
 * belong to the image, so every window showing it shows them.
 */
public class ERImage
{
	/** Index of the image in its series. */
	public int nOrdinal;

	protected ERSeries m_pSeries;
	protected String m_strImageID;
	protected int m_nWidth, m_nHeight, m_nBytesPerVoxel;
	protected float m_fSpacingX = 1.0f, m_fSpacingY = 1.0f, m_fWindow, m_fLevel;
	protected Vector3f m_vPosition = new Vector3f();
	protected Vector3f m_vRowDir = new Vector3f(1.0f, 0.0f, 0.0f);
	protected Vector3f m_vColDir = new Vector3f(0.0f, 1.0f, 0.0f);
	protected boolean m_bKeyImage, m_bThumb;
	/** The thumbnail image, or null when the image is its own thumbnail. */
	protected ERImage m_pThumb;
	private ERArray<int[]> m_Priorities = new ERArray<int[]>();
	public final ERArray<AnnotationBase> m_Annotations = new ERArray<AnnotationBase>();

	public ERImage(ERSeries series, String imageID, int width, int height, int bytesPerVoxel)
	{
		m_pSeries = series;
		m_strImageID = imageID;
		m_nWidth = width;
		m_nHeight = height;
		m_nBytesPerVoxel = bytesPerVoxel;
	}

	/**
	 * Sets the pixel spacing (mm), window/level, geometry and key flag, on the thumbnail too.
	 */
	public void SetInfo(float spacingX, float spacingY, float window, float level, Vector3f position,
			Vector3f rowDir, Vector3f colDir, boolean keyImage)
	{
		m_fSpacingX = spacingX;
		m_fSpacingY = spacingY;
		m_fWindow = window;
		m_fLevel = level;
		m_vPosition = position;
		m_vRowDir = rowDir;
		m_vColDir = colDir;
		m_bKeyImage = keyImage;
		if (m_pThumb != null)
			m_pThumb.SetInfo(spacingX, spacingY, window, level, position, rowDir, colDir, keyImage);
	}

	public ERSeries GetParentSeries() { return m_pSeries; }
	public int getImageIndex() { return nOrdinal; }
	public String GetImageID() { return m_strImageID; }
	public int GetWidth() { return m_nWidth; }
	public int GetHeight() { return m_nHeight; }
	public int BytesPerVoxel() { return m_nBytesPerVoxel; }
	public float GetSpacingX() { return m_fSpacingX; }
	public float GetSpacingY() { return m_fSpacingY; }
	public float GetWindow() { return m_fWindow; }
	public float GetLevel() { return m_fLevel; }
	public Vector3f GetPosition() { return m_vPosition; }
	public Vector3f GetRowDir() { return m_vRowDir; }
	public Vector3f GetColDir() { return m_vColDir; }
	public boolean IsKeyImage() { return m_bKeyImage; }
	public boolean IsThumb() { return m_bThumb; }

	public ERImage GetThumbnail()
	{
		return m_pThumb != null ? m_pThumb : this;
	}

	/**
	 * The texture blocks of the image; none in the base class.
	 */
	public ERArray<JTextureBlock> GetBlocks()
	{
		return new ERArray<JTextureBlock>();
	}

	/**
	 * Whether every block holds its downloaded data.
	 */
	public boolean IsComplete()
	{
		ERArray<JTextureBlock> blocks = GetBlocks();
		for (int i = 0; i < blocks.size(); i++)
			if (blocks.get(i).pData == null)
				return false;
		return true;
	}

	public int GetPriority()
	{
		int p = 0;
		for (int i = 0; i < m_Priorities.size(); i++)
			p = Math.max(p, m_Priorities.get(i)[1]);
		return p;
	}

	/**
	 * Gives the window's entry the priority, unless the entry is already higher.
	 */
	public void SetPriority(int window, int priority)
	{
		int[] e = FindPriority(window);
		if (e == null)
			m_Priorities.add(new int[] { window, priority });
		else if (priority > e[1])
			e[1] = priority;
		else
			return;
		PriorityChanged();
	}

	/**
	 * Sets the window's entry to 0, or removes it when forget is true; false when the window had
	 * no entry.
	 */
	public boolean ClearPriority(int window, boolean forget)
	{
		int[] e = FindPriority(window);
		if (e == null)
			return false;
		if (forget)
			m_Priorities.remove(e);
		else
			e[1] = 0;
		PriorityChanged();
		return true;
	}

	/**
	 * Called after the priority entries change.
	 */
	protected void PriorityChanged()
	{
	}

	private int[] FindPriority(int window)
	{
		for (int i = 0; i < m_Priorities.size(); i++)
			if (m_Priorities.get(i)[0] == window)
				return m_Priorities.get(i);
		return null;
	}
}
