package com.calretro.epvlib.view;

import com.calretro.epvlib.erbase.ERArray;
import com.calretro.epvlib.erbase.ERImage;
import com.calretro.epvlib.jvol.JTextureBlock;
import com.calretro.epvlib.math.ColorMath;
import com.calretro.epvlib.math.Matrix4x4f;
import com.calretro.epvlib.math.Vector3f;
import com.google.gwt.canvas.dom.client.CanvasPixelArray;
import com.google.gwt.canvas.dom.client.Context2d;
import com.google.gwt.canvas.dom.client.ImageData;
import com.google.gwt.dom.client.CanvasElement;
import com.google.gwt.dom.client.Document;
import com.googlecode.gwtgl.array.ArrayBufferView;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * STAND-IN for the WebGL renderer: a plain renderer that draws what it is asked on the page's 2D
 * canvas. Shapes come in projected units, the [-1,1] square of the current widget with y up; the
 * post-projection (p' = scale * p + translate) places that square inside the viewport, a rectangle
 * of canvas pixels. ScaleWidth/ScaleHeight turn a widget's projected offsets into the viewport's,
 * so a widget must be resized and drawn under the same viewport. With a null context nothing is
 * drawn (JVM tests).
 */
public class ERRenderer
{
	/** The post-projection: scale, then translate, each accumulated separately. */
	public static class PostProjection
	{
		float sx = 1, sy = 1, sz = 1, tx, ty, tz;
		private float[] m_Prev1 = { 1, 1, 1, 0, 0, 0 }, m_Prev2 = { 1, 1, 1, 0, 0, 0 };

		float[] Get() { return new float[] { sx, sy, sz, tx, ty, tz }; }

		void Set(float[] s)
		{
			sx = s[0]; sy = s[1]; sz = s[2]; tx = s[3]; ty = s[4]; tz = s[5];
		}

		private void Push()
		{
			m_Prev2 = m_Prev1;
			m_Prev1 = Get();
		}

		public void AddLinScaler(Vector3f s) { AddLinScaler(s.x, s.y, s.z); }
		public void AddLinTranslate(Vector3f t) { AddLinTranslate(t.x, t.y, t.z); }

		public void AddLinScaler(float x, float y, float z)
		{
			Push();
			sx *= x; sy *= y; sz *= z;
		}

		public void AddLinTranslate(float x, float y, float z)
		{
			Push();
			tx += x; ty += y; tz += z;
		}

		public void SetLinScaler(float x, float y, float z)
		{
			Push();
			sx = x; sy = y; sz = z;
		}

		public void SetLinTranslate(float x, float y, float z)
		{
			Push();
			tx = x; ty = y; tz = z;
		}

		/** Undoes the last two changes (a scale and translate pair). */
		public void Redo()
		{
			Set(m_Prev2);
			m_Prev1 = m_Prev2;
		}
	}

	private Context2d m_Ctx;
	private int m_nVpX, m_nVpY, m_nVpW = 1, m_nVpH = 1;
	private PostProjection m_PostProj = new PostProjection();
	/** The page's canvas and viewport while drawing into a texture. */
	private Context2d m_SavedCtx;
	private int[] m_SavedVp;
	private PostProjection m_SavedPostProj;

	/** An image's grey levels on a canvas, and what they were made from. */
	private static class ImageEntry
	{
		CanvasElement canvas;
		int loaded;
		float window, level;
	}

	private static final int IMAGE_CACHE_SIZE = 40;
	/** The most recently drawn images' canvases. */
	private LinkedHashMap<ERImage, ImageEntry> m_Images = new LinkedHashMap<ERImage, ImageEntry>(16, 0.75f, true)
	{
		private static final long serialVersionUID = 1L;

		@Override
		protected boolean removeEldestEntry(Map.Entry<ERImage, ImageEntry> eldest)
		{
			return size() > IMAGE_CACHE_SIZE;
		}
	};

	public ERRenderer(Context2d ctx)
	{
		m_Ctx = ctx;
	}

	public PostProjection PostProj() { return m_PostProj; }

	/**
	 * Sets the viewport in canvas pixels and resets the post-projection.
	 */
	public void SetViewport(int x, int y, int w, int h)
	{
		m_nVpX = x;
		m_nVpY = y;
		m_nVpW = Math.max(1, w);
		m_nVpH = Math.max(1, h);
		m_PostProj.Set(new float[] { 1, 1, 1, 0, 0, 0 });
	}

	/** The part of the viewport's projected width that w pixels take. */
	public float ScaleWidth(int w) { return (float)w / m_nVpW; }

	public float ScaleHeight(int h) { return (float)h / m_nVpH; }

	/** Fills the viewport with the colour. */
	public void Clear(Vector3f color)
	{
		if (m_Ctx == null)
			return;
		m_Ctx.setGlobalAlpha(1);
		m_Ctx.setFillStyle(ColorMath.HEX_COLOR(color));
		m_Ctx.fillRect(m_nVpX, m_nVpY, m_nVpW, m_nVpH);
	}

	private double PixX(float x) { return m_nVpX + (m_PostProj.sx * x + m_PostProj.tx + 1) * m_nVpW / 2.0; }
	private double PixY(float y) { return m_nVpY + (1 - m_PostProj.sy * y - m_PostProj.ty) * m_nVpH / 2.0; }

	private void Style(Vector3f color, float alpha)
	{
		String c = ColorMath.HEX_COLOR(color);
		m_Ctx.setGlobalAlpha(alpha);
		m_Ctx.setFillStyle(c);
		m_Ctx.setStrokeStyle(c);
	}

	/**
	 * A line strip through the points (x0, y0, x1, y1, ...), width pixels wide.
	 */
	public void RenderLine(float[] coords, int width, Vector3f color, float alpha)
	{
		if (m_Ctx == null || coords.length < 4)
			return;
		Style(color, alpha);
		m_Ctx.setLineWidth(width);
		m_Ctx.beginPath();
		m_Ctx.moveTo(PixX(coords[0]), PixY(coords[1]));
		for (int i = 2; i + 1 < coords.length; i += 2)
			m_Ctx.lineTo(PixX(coords[i]), PixY(coords[i + 1]));
		m_Ctx.stroke();
	}

	/** A dotted line from point a to point b. */
	public void RenderLineDotted(float[] a, float[] b, Vector3f color, float alpha)
	{
		if (m_Ctx == null)
			return;
		double x0 = PixX(a[0]), y0 = PixY(a[1]), dx = PixX(b[0]) - x0, dy = PixY(b[1]) - y0;
		double len = Math.sqrt(dx * dx + dy * dy);
		Style(color, alpha);
		m_Ctx.setLineWidth(1);
		m_Ctx.beginPath();
		for (double s = 0; s < len; s += 6) {
			double e = Math.min(len, s + 3);
			m_Ctx.moveTo(x0 + dx * s / len, y0 + dy * s / len);
			m_Ctx.lineTo(x0 + dx * e / len, y0 + dy * e / len);
		}
		m_Ctx.stroke();
	}

	/**
	 * Text whose anchor point (see Anchor) is at pos; charSize is projected units of the camera's
	 * height (see ERCamera.GetGLCharSizeInches), so the text keeps its pixel size under scaling.
	 */
	public void RenderText(String text, int anchor, float charSize, float depth, Vector3f pos, ERCamera camera,
			Matrix4x4f orient, Vector3f color, float alpha)
	{
		if (m_Ctx == null || text == null)
			return;
		int px = Math.max(1, Math.round(charSize * (camera != null ? camera.m_nHeight : m_nVpH) / 2));
		Style(color, alpha);
		m_Ctx.setFont(px + "px sans-serif");
		int col = anchor % 3, row = anchor / 3;
		m_Ctx.setTextAlign(col == 0 ? "left" : col == 1 ? "center" : "right");
		m_Ctx.setTextBaseline(row == 0 ? "top" : row == 1 ? "middle" : "bottom");
		m_Ctx.fillText(text, PixX(pos.x), PixY(pos.y));
	}

	/** Fills the [-1,1] square. */
	public void RenderSolidRect(Vector3f color, float alpha)
	{
		if (m_Ctx == null)
			return;
		Style(color, alpha);
		m_Ctx.fillRect(PixX(-1), PixY(1), PixX(1) - PixX(-1), PixY(-1) - PixY(1));
	}

	/** Draws a texture from BeginOffscreen over the [-1,1] square. */
	public void RenderSprite(Object texture, float alpha)
	{
		if (m_Ctx == null || texture == null)
			return;
		m_Ctx.setGlobalAlpha(alpha);
		m_Ctx.drawImage((CanvasElement)texture, PixX(-1), PixY(1), PixX(1) - PixX(-1), PixY(-1) - PixY(1));
	}

	/**
	 * Starts drawing into a new w x h texture (an offscreen canvas that fills the viewport), or
	 * returns null when there is no canvas. EndOffscreen goes back to the page's canvas.
	 */
	public Object BeginOffscreen(int w, int h)
	{
		if (m_Ctx == null || w <= 0 || h <= 0)
			return null;
		CanvasElement c = Document.get().createCanvasElement();
		c.setWidth(w);
		c.setHeight(h);
		m_SavedCtx = m_Ctx;
		m_SavedVp = new int[] { m_nVpX, m_nVpY, m_nVpW, m_nVpH };
		m_SavedPostProj = m_PostProj;
		m_Ctx = c.getContext2d();
		m_PostProj = new PostProjection();
		m_nVpX = m_nVpY = 0;
		m_nVpW = w;
		m_nVpH = h;
		return c;
	}

	public void EndOffscreen()
	{
		if (m_SavedCtx == null)
			return;
		m_Ctx = m_SavedCtx;
		m_nVpX = m_SavedVp[0]; m_nVpY = m_SavedVp[1]; m_nVpW = m_SavedVp[2]; m_nVpH = m_SavedVp[3];
		m_PostProj = m_SavedPostProj;
		m_SavedCtx = null;
	}

	/**
	 * Draws the image's downloaded blocks in grey levels with the camera's window/level, placed by
	 * the camera (world millimetres to projected), the orientation and the post-projection.
	 */
	public void RenderImage(ERImage image, ERCamera camera, Matrix4x4f orient, float alpha)
	{
		if (m_Ctx == null || image == null || image.GetWidth() <= 0 || image.GetHeight() <= 0)
			return;
		CanvasElement c = ImageCanvas(image, camera.m_fWindow, camera.m_fLevel);
		Matrix4x4f w2p = camera.GetWorldToProjected(orient);
		float sx = image.GetSpacingX(), sy = image.GetSpacingY();
		int w = image.GetWidth(), h = image.GetHeight();
		Vector3f o = w2p.tra_h(new Vector3f(0, 0, 0));
		Vector3f u = w2p.tra_h(new Vector3f(w * sx, 0, 0));
		Vector3f v = w2p.tra_h(new Vector3f(0, h * sy, 0));
		double ox = PixX(o.x), oy = PixY(o.y);
		m_Ctx.save();
		m_Ctx.beginPath();
		m_Ctx.rect(PixX(-1), PixY(1), PixX(1) - PixX(-1), PixY(-1) - PixY(1));
		m_Ctx.clip();
		m_Ctx.setGlobalAlpha(alpha);
		m_Ctx.setTransform((PixX(u.x) - ox) / w, (PixY(u.y) - oy) / w, (PixX(v.x) - ox) / h, (PixY(v.y) - oy) / h, ox, oy);
		m_Ctx.drawImage(c, 0, 0);
		m_Ctx.restore();
	}

	/**
	 * The image's grey levels on an offscreen canvas, kept for the last IMAGE_CACHE_SIZE images
	 * until their blocks or the window/level change.
	 */
	private CanvasElement ImageCanvas(ERImage image, float window, float level)
	{
		ERArray<JTextureBlock> blocks = image.GetBlocks();
		int loaded = 0;
		for (int i = 0; i < blocks.size(); i++)
			if (blocks.get(i).pData != null)
				loaded++;
		ImageEntry e = m_Images.get(image);
		if (e != null && e.loaded == loaded && e.window == window && e.level == level)
			return e.canvas;
		int w = image.GetWidth(), h = image.GetHeight(), bpv = image.BytesPerVoxel();
		if (e == null) {
			e = new ImageEntry();
			e.canvas = Document.get().createCanvasElement();
			m_Images.put(image, e);
		}
		CanvasElement c = e.canvas;
		c.setWidth(w);
		c.setHeight(h);
		Context2d ctx = c.getContext2d();
		ImageData id = ctx.createImageData(w, h);
		CanvasPixelArray px = id.getData();
		float lo = level - window / 2, range = Math.max(window, 1e-6f);
		for (int b = 0; b < blocks.size(); b++) {
			JTextureBlock blk = blocks.get(b);
			ArrayBufferView d = blk.pData;
			if (d == null)
				continue;
			int bx = (int)blk.tile_pos.x, by = (int)blk.tile_pos.y, bw = (int)blk.texture_size.x, bh = (int)blk.texture_size.y;
			// two-byte voxels come either as 16-bit elements or as little-endian byte pairs
			boolean bytes = bpv == 2 && d.getLength() >= 2 * bw * bh;
			for (int y = 0; y < bh && by + y < h; y++)
				for (int x = 0; x < bw && bx + x < w; x++) {
					int i = y * bw + x;
					int val = bytes ? d.get(2 * i) | (d.get(2 * i + 1) << 8) : d.get(i);
					int g = (int)((val - lo) / range * 255);
					g = g < 0 ? 0 : g > 255 ? 255 : g;
					int p = ((by + y) * w + bx + x) * 4;
					px.set(p, g);
					px.set(p + 1, g);
					px.set(p + 2, g);
					px.set(p + 3, 255);
				}
		}
		ctx.putImageData(id, 0, 0);
		e.loaded = loaded;
		e.window = window;
		e.level = level;
		return c;
	}

	/** Forgets the cached canvases of the images (e.g. when a study is dropped). */
	public void DropImages()
	{
		m_Images.clear();
	}
}
