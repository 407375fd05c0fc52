package com.calretro.epvlib.erbase;

/**
 * A series of a study: its UID, modality, description and images in order.
 */
public class ERSeries
{
	/** Index of the series in its study. */
	public int nOrdinal;

	protected ERStudy m_pStudy;
	protected String m_strSeriesUID, m_strModality, m_strDescription;
	protected ERArray<ERImage> m_Images = new ERArray<ERImage>();

	public ERSeries(ERStudy study, String seriesUID, String modality, String description)
	{
		m_pStudy = study;
		m_strSeriesUID = seriesUID;
		m_strModality = modality;
		m_strDescription = description;
	}

	public ERStudy GetParentStudy() { return m_pStudy; }
	public String GetSeriesUID() { return m_strSeriesUID; }
	public String GetSeriesModality() { return m_strModality; }
	public String GetSeriesDescription() { return m_strDescription; }
	public int NumImages() { return m_Images.size(); }
	public ERImage GetImage(int i) { return m_Images.get(i); }

	/**
	 * Appends the image and numbers it (and its thumbnail) by its place in the series.
	 */
	public void AddImage(ERImage image)
	{
		image.nOrdinal = m_Images.size();
		image.GetThumbnail().nOrdinal = image.nOrdinal;
		m_Images.add(image);
	}
}
