package com.calretro.epvweb.client;

import com.calretro.epvlib.erbase.ERArray;
import com.calretro.epvlib.erbase.ERDoc;
import com.calretro.epvlib.erbase.ERSeries;
import com.calretro.epvlib.erbase.ERStudy;
import com.calretro.epvlib.math.Vector3f;
import com.google.gwt.xml.client.Element;
import com.google.gwt.xml.client.NodeList;
import com.google.gwt.xml.client.XMLParser;

/**
 * A study read from its descriptor (study.xml), with ERImageGLn images, and the download
 * priorities the viewer windows set on it. A series' thumbnail is that of its first image.
 */
public class ERStudyClient extends ERStudy
{
	/** Priority of the first selector thumbnail; the next ones count down by one. */
	public static final int THUMB_PRIORITY = 2000000;
	/** Priority of a viewed image; its neighbours count down with the distance. */
	public static final int IMAGE_PRIORITY = 1000000;

	public ERStudyClient(ERDoc doc, String serverID)
	{
		super(doc, serverID);
	}

	/**
	 * Reads the study, its report, series and images from the descriptor (browser only).
	 */
	public void InitFromXML(String strXML)
	{
		Element study = XMLParser.parse(strXML).getDocumentElement();
		m_strStudyID = Attr(study, "id");
		m_strPatientName = Attr(study, "name");
		m_strPatientDOB = Attr(study, "dob");
		m_strPatientAge = Attr(study, "age");
		m_strPatientSex = Attr(study, "sex");
		m_strStudyDateTime = Attr(study, "datetime");
		m_strStudyAccn = Attr(study, "accession");
		m_strStudyDesc = Attr(study, "description");
		NodeList report = study.getElementsByTagName("report");
		if (report.getLength() > 0) {
			NodeList text = report.item(0).getChildNodes();
			for (int i = 0; i < text.getLength(); i++)
				if (text.item(i).getNodeValue() != null)
					m_strReport += text.item(i).getNodeValue();
		}
		NodeList seriesList = study.getElementsByTagName("series");
		for (int s = 0; s < seriesList.getLength(); s++) {
			Element se = (Element)seriesList.item(s);
			ERSeries series = new ERSeries(this, Attr(se, "uid"), Attr(se, "modality"), Attr(se, "description"));
			NodeList images = se.getElementsByTagName("image");
			for (int i = 0; i < images.getLength(); i++) {
				Element ie = (Element)images.item(i);
				ERImageGLn image = new ERImageGLn(series, Attr(ie, "id"), (int)Num(ie, "width", 0)[0],
						(int)Num(ie, "height", 0)[0], (int)Num(ie, "bpv", 1)[0]);
				float[] sp = Num(ie, "spacing", 1);
				image.SetInfo(sp[0], sp.length > 1 ? sp[1] : sp[0], Num(ie, "window", 0)[0], Num(ie, "level", 0)[0],
						Vec(ie, "position"), Vec(ie, "row"), Vec(ie, "col"), "1".equals(Attr(ie, "key")));
				series.AddImage(image);
			}
			AddSeries(series);
		}
	}

	private static String Attr(Element e, String name)
	{
		String v = e.getAttribute(name);
		return v == null ? "" : v.trim();
	}

	/**
	 * The space-separated numbers of the attribute, or {def} when it is absent.
	 */
	private static float[] Num(Element e, String name, float def)
	{
		String v = Attr(e, name);
		if (v.length() == 0)
			return new float[] { def };
		String[] parts = v.split("\\s+");
		float[] f = new float[parts.length];
		for (int i = 0; i < parts.length; i++)
			f[i] = Float.parseFloat(parts[i]);
		return f;
	}

	private static Vector3f Vec(Element e, String name)
	{
		float[] f = Num(e, name, 0);
		return f.length < 3 ? new Vector3f() : new Vector3f(f[0], f[1], f[2]);
	}

	/**
	 * The current window's thumbnail priorities in this study become: series nStart first, down
	 * to series nEnd (included; clamped to the study's series).
	 */
	public void SelectorViewPriorities(int nStart, int nEnd)
	{
		int window = ERDoc.CurrentWindow;
		for (int s = 0; s < NumSeries(); s++)
			for (int i = 0; i < GetSeries(s).NumImages(); i++)
				GetSeries(s).GetImage(i).GetThumbnail().ClearPriority(window, true);
		for (int s = Math.max(0, nStart); s <= Math.min(nEnd, NumSeries() - 1); s++)
			if (GetSeries(s).NumImages() > 0)
				GetSeries(s).GetImage(0).GetThumbnail().SetPriority(window, THUMB_PRIORITY - (s - nStart));
	}

	/**
	 * The current window's image priorities in this study become: the image first, then its
	 * neighbours in the series, nearer ones sooner.
	 */
	public void ImageViewPriorities(int nSeries, int nImage)
	{
		ERArray<int[]> entries = new ERArray<int[]>();
		entries.add(new int[] { nSeries, nImage });
		CombinedViewPriorities(entries);
	}

	/**
	 * As ImageViewPriorities for each {series, image} entry together: the images of all entries
	 * first (in entry order), then their neighbours at distance 1, and so on.
	 */
	public void CombinedViewPriorities(ERArray<int[]> entries)
	{
		int window = ERDoc.CurrentWindow;
		for (int s = 0; s < NumSeries(); s++)
			for (int i = 0; i < GetSeries(s).NumImages(); i++)
				GetSeries(s).GetImage(i).ClearPriority(window, true);
		int n = entries.size();
		for (int k = 0; k < n; k++) {
			int[] e = entries.get(k);
			if (e[0] < 0 || e[0] >= NumSeries())
				continue;
			ERSeries series = GetSeries(e[0]);
			for (int i = 0; i < series.NumImages(); i++)
				series.GetImage(i).SetPriority(window, IMAGE_PRIORITY - Math.abs(i - e[1]) * n - k);
		}
	}
}
