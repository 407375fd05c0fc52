package com.calretro.epvlib.erbase;

/**
 * The document: the loaded studies, their look-ups, and the download priorities each viewer
 * window (0 the parent, n child n) asked for. The priority hooks are set by a subclass.
 */
public class ERDoc
{
	/** The window whose priorities are being set. */
	public static int CurrentWindow = 0;

	protected ERArray<ERStudy> m_Studies = new ERArray<ERStudy>();

	public void AddStudy(ERStudy study) { m_Studies.add(study); }
	public ERStudy GetStudy(int i) { return m_Studies.get(i); }
	public int NumStudies() { return m_Studies.size(); }
	public void RemoveStudy(int i) { m_Studies.remove(i); }

	/**
	 * 0 while the document holds no study, 1 after.
	 */
	public int GetStatus()
	{
		return m_Studies.isEmpty() ? 0 : 1;
	}

	public void SelectorViewPriorities(int nStudy, int nStart, int nEnd)
	{
	}

	public void ImageViewPriorities(int nStudy, int nSeries, int nImage)
	{
	}

	public void CombinedViewPriorities(ERArray<int[]> entries)
	{
	}

	public void log(String strLog)
	{
	}

	/**
	 * Sets the priorities the window asked for to 0; the images still remember the window.
	 */
	public void clearPriority(int window)
	{
		ResetPriorities(window, false);
	}

	/**
	 * Forgets the window's priorities on every image (thumbnails counted apart) and returns how
	 * many images had one.
	 */
	public int lostChild(int window)
	{
		return ResetPriorities(window, true);
	}

	/**
	 * Index of the study with the id, or -1.
	 */
	public int FindStudy(String studyID)
	{
		for (int i = 0; i < m_Studies.size(); i++)
			if (m_Studies.get(i).GetStudyID().equals(studyID))
				return i;
		return -1;
	}

	public ERSeries FindSeries(String seriesUID)
	{
		for (int i = 0; i < m_Studies.size(); i++)
			for (int s = 0; s < m_Studies.get(i).NumSeries(); s++)
				if (m_Studies.get(i).GetSeries(s).GetSeriesUID().equals(seriesUID))
					return m_Studies.get(i).GetSeries(s);
		return null;
	}

	public ERImage FindImage(String imageID)
	{
		for (int i = 0; i < m_Studies.size(); i++)
			for (int s = 0; s < m_Studies.get(i).NumSeries(); s++) {
				ERSeries series = m_Studies.get(i).GetSeries(s);
				for (int n = 0; n < series.NumImages(); n++)
					if (series.GetImage(n).GetImageID().equals(imageID))
						return series.GetImage(n);
			}
		return null;
	}

	private int ResetPriorities(int window, boolean forget)
	{
		int count = 0;
		for (int i = 0; i < m_Studies.size(); i++)
			for (int s = 0; s < m_Studies.get(i).NumSeries(); s++) {
				ERSeries series = m_Studies.get(i).GetSeries(s);
				for (int n = 0; n < series.NumImages(); n++) {
					ERImage image = series.GetImage(n);
					if (image.ClearPriority(window, forget))
						count++;
					if (image.GetThumbnail() != image && image.GetThumbnail().ClearPriority(window, forget))
						count++;
				}
			}
		return count;
	}
}
