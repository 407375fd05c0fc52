package com.calretro.epvweb.client;

import com.calretro.epvlib.erbase.ERArray;
import com.calretro.epvlib.erbase.ERDoc;

/**
 * Client-side document that adds studies from XML and sends view-priority requests first to a
 * JavaScript hook, then to the studies themselves.
 */
public class ERDocClient extends ERDoc {

	@Override
	public int GetStatus()
	{
		// A status of 0 from the base class is reported as 1.
		int status = super.GetStatus();
		if(status == 0)
			status = 1;
		
		return status;
	}

	public void AddDataFromXML(String strXML, String strServerID)
	{
		// The study is added before it is filled from XML, so it already belongs to the document
		// while InitFromXML runs.
		ERStudyClient pStudy = new ERStudyClient(this, strServerID);
		AddStudy(pStudy);
		pStudy.InitFromXML(strXML);
	}
	@Override
	public void SelectorViewPriorities(int nStudy, int nStart, int nEnd)
	{
		// If the JavaScript hook returns true, it has handled the request and the study is not
		// asked.
		if(EPVWindowManager.viewPrioritiesJS(0, nStudy, nStart, nEnd)) return;
		((ERStudyClient)GetStudy(nStudy)).SelectorViewPriorities(nStart, nEnd);
	}
	@Override
	public void ImageViewPriorities(int nStudy, int nSeries, int nImage)
	{
		if(EPVWindowManager.viewPrioritiesJS(1, nStudy, nSeries, nImage)) return;
		EPVWebViewer.jsConsoleLog("ERDocClient ImageViewPriorities");
		((ERStudyClient)GetStudy(nStudy)).ImageViewPriorities(nSeries, nImage);
	}
	@Override
	public void CombinedViewPriorities(ERArray<int[]> entries)
	{
		// Each entry is {study, series, image}. The study must lie in 0..NumStudies()-1,
		// otherwise the compiled[] access throws. Studies with no entries fall back to selector
		// priorities over all their series.
		if (entries == null)
			return;

		ERArray<int[]>[] compiled = new ERArray[NumStudies()];
		for (int i = 0; i < NumStudies(); i++)
			compiled[i] = new ERArray<int[]>();

		// Example: with 3 studies and entries {1,3,7} and {1,4,0}, study 1 gets {3,7} and {4,0},
		// while studies 0 and 2 get selector priorities over all of their series.
		for (int i = 0; i < entries.size(); i++)
			compiled[entries.get(i)[0]].add(new int[] { entries.get(i)[1], entries.get(i)[2] });

		for (int i = 0; i < NumStudies(); i++) {
			if (compiled[i].size() > 0) {
				((ERStudyClient) GetStudy(i)).CombinedViewPriorities(compiled[i]);
			}
			else {
				((ERStudyClient) GetStudy(i)).SelectorViewPriorities(0, GetStudy(i).NumSeries());
			}
		}
	}

	@Override
	public void log(String strLog) {		
		EPVWebViewer.jsConsoleLog(strLog);
	}
}
