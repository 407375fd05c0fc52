/*
 * A scheduled task that fetches the texture blocks of one image, one block per Run, with browser
 * XMLHttpRequests. Run takes the next block, starts its download and schedules the image again if
 * more remains. When a request finishes, a static callback removes it from ACTIVEDOWNLOADS and
 * calls onSuccess or onFailure. Both of these call Finished, which counts the block's bytes and
 * marks the image complete once nothing is left.
 */
package com.calretro.epvweb.client;

import com.calretro.epvlib.erbase.ERSchedulable;
import com.calretro.epvlib.jvol.JTextureBlock;
import com.calretro.epvlib.view.ERTileView;
import com.google.gwt.user.client.Window;
import com.googlecode.gwtgl.array.ArrayBuffer;
import com.googlecode.gwtgl.array.Uint16Array;
import com.googlecode.gwtgl.array.Uint8Array;

import java.util.HashSet;

public class ERImageDownloadTask extends ERSchedulable {

	ERImageGLn img;
	JTextureBlock textureBlock;

	public ERImageDownloadTask(ERImageGLn _img, int priority)
	{
		img = _img;
		m_nPriority = priority;
	}

	/**
	 * Each RawBlockDownload adds itself here when it is constructed and is removed by whichever
	 * static callback ends its request.
	 */
	static HashSet<RawBlockDownload> ACTIVEDOWNLOADS = new HashSet<RawBlockDownload>();

	static void RawDownloadFail(ERImageDownloadTask.RawBlockDownload db)
	{
		ACTIVEDOWNLOADS.remove(db);
		db.onFailure();
	}

	static void RawDownloadSuccess(ERImageDownloadTask.RawBlockDownload db, ArrayBuffer ab)
	{
		ACTIVEDOWNLOADS.remove(db);
		db.onSuccess(ab);
	}

	class RawBlockDownload
	{
		final JTextureBlock tb;
		final ERImageDownloadTask task;
		public RawBlockDownload(JTextureBlock _tb, ERImageDownloadTask _task)
		{
			this.tb = _tb;
			this.task = _task;

			ACTIVEDOWNLOADS.add(this);
		}

		public void onFailure() {
			Window.alert(ERStringResource.raw_image_download_error());
			task.Finished();
		}

		public void onSuccess(ArrayBuffer arrayBuffer) {
			task.Finished();
			// Two bytes per voxel gives a 16-bit view of the buffer, and any other value an 8-bit
			// view.
			if(tb.owner.BytesPerVoxel() == 2)
				tb.pData = Uint16Array.create(arrayBuffer);
			else
				tb.pData = Uint8Array.create(arrayBuffer);
		}

		// Fetches the query as an array buffer and reports the result through the static callbacks
		public native void DownloadArrayBuffer(ERImageDownloadTask.RawBlockDownload bd, String query) /*-{

	      var xmlHttp = new $wnd.XMLHttpRequest();

	      xmlHttp.onreadystatechange = function() {
	            if (xmlHttp.readyState == 4) {
	               if (xmlHttp.status == 200)
	                  @com.calretro.epvweb.client.ERImageDownloadTask::RawDownloadSuccess(Lcom/calretro/epvweb/client/ERImageDownloadTask$RawBlockDownload;Lcom/googlecode/gwtgl/array/ArrayBuffer;)(bd, xmlHttp.response);
	               else
	                  @com.calretro.epvweb.client.ERImageDownloadTask::RawDownloadFail(Lcom/calretro/epvweb/client/ERImageDownloadTask$RawBlockDownload;)(bd);
	            }
	      };

	      xmlHttp.open('get', query, true);
	      xmlHttp.responseType = 'arraybuffer';
	      xmlHttp.send(null);
		}-*/;
	}

	void DownloadBlock(JTextureBlock tb)
	{
		// Status 0 is moved to 1 so that the same block is not requested a second time.
		if(tb.status == 0)
		{
			tb.status = 1;
			String imgQuery = "/cases/frame.jsp?f=" +img.AssembleFrameRequest();
			int x = (int) tb.tile_pos.x;
			int y = (int) tb.tile_pos.y;
			int w = (int) tb.texture_size.x;
			int h = (int) tb.texture_size.y;
			// Example: a block at tile (256,0) with size 256x256 adds "&x=256&y=0&w=256&h=256".
			imgQuery += "&x=" +x+ "&y=" +y+ "&w=" +w+ "&h=" +h;

			RawBlockDownload bd = new RawBlockDownload(tb, this);
			bd.DownloadArrayBuffer(bd, imgQuery);
		}
	}

	@Override
	public void Run() {
		textureBlock = img.GetNextBlockToDownload();

		// Debug text has the form "series,image,(priority)", followed by T for a thumbnail or by
		// the block's ordinal.
		ERTileView.dbg = img.GetParentSeries().nOrdinal + "," + img.nOrdinal + ",("+img.GetPriority()+")";
		if(img.IsThumb())
			ERTileView.dbg += "T";
		else if(textureBlock != null)
			ERTileView.dbg += textureBlock.ordinal;

		if(textureBlock != null)
			DownloadBlock(textureBlock);

		// Rescheduling happens right after the request starts, without waiting for it, so several
		// blocks can be in flight at once.
		if(img.MoreToDownload())
			img.ScheduleDownload(null);
	}

	@Override
	public void Finished() {
		ERTileView.dbg = "";
		// Bytes are counted on failure as well, because onFailure also calls Finished.
		if(textureBlock != null)
			img.IncProcessed(textureBlock.GetDataSizeInBytes());
		if(!img.MoreToDownload())
			img.DownloadComplete();

		super.Finished();
	}

}
