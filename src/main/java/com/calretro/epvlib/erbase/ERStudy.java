package com.calretro.epvlib.erbase;

/**
 * A study of the document: patient and study fields, the report, and the series in order.
 * The getters return "" for fields the descriptor leaves out.
 */
public class ERStudy
{
	protected ERDoc m_pDoc;
	protected String m_strServerID;
	protected String m_strStudyID = "", m_strPatientName = "", m_strPatientDOB = "", m_strPatientAge = "",
			m_strPatientSex = "", m_strStudyDateTime = "", m_strStudyAccn = "", m_strStudyDesc = "", m_strReport = "";
	protected ERArray<ERSeries> m_Series = new ERArray<ERSeries>();

	public ERStudy(ERDoc doc, String serverID)
	{
		m_pDoc = doc;
		m_strServerID = serverID;
	}

	public ERDoc GetDoc() { return m_pDoc; }
	public String GetServerID() { return m_strServerID; }
	public String GetStudyID() { return m_strStudyID; }
	public String GetPatientName() { return m_strPatientName; }
	public String GetPatientDOB() { return m_strPatientDOB; }
	public String GetPatientAge() { return m_strPatientAge; }
	public String GetPatientSex() { return m_strPatientSex; }
	public String GetStudyDateTime() { return m_strStudyDateTime; }
	public String GetStudyAccn() { return m_strStudyAccn; }
	public String GetStudyDesc() { return m_strStudyDesc; }
	public String GetReport() { return m_strReport; }
	public int NumSeries() { return m_Series.size(); }
	public ERSeries GetSeries(int i) { return m_Series.get(i); }

	/**
	 * Appends the series and numbers it by its place in the study.
	 */
	public void AddSeries(ERSeries series)
	{
		series.nOrdinal = m_Series.size();
		m_Series.add(series);
	}
}
