package com.calretro.epvlib.annotation;

import com.calretro.epvlib.erbase.ERArray;
import com.calretro.epvlib.erbase.ERImage;
import com.calretro.epvlib.erbase.ERSettings;
import com.calretro.epvlib.math.Matrix4x4f;
import com.calretro.epvlib.math.Vector3f;
import com.calretro.epvlib.view.ERCamera;
import com.calretro.epvlib.view.ERMobileView;
import com.calretro.epvlib.view.ERTileView;
import com.calretro.epvlib.view.ERWidget;

import java.util.Arrays;

/**
 * An annotation drawn on a tile's image. Its points are kept in world millimetres (dataWorld) and
 * projected through the tile's camera (dataProj, the camera's [-1,1] square, y up); the widget's
 * rectangle is the camera's viewport, so widget pixels and projected units convert directly.
 * The tile creates one with MouseDown(x, y), CreateMove, CreateDraw and CreateEnd, draws it with
 * Draw, selects it by setting editor, and passes it OnMouseDown/Move/Up to edit it.
 */
public abstract class AnnotationBase extends ERWidget
{
	/** The kinds, as ERAnnotationMenuPopUp passes them to the tile's annotationMode. */
	public static final int RULER = 1, AREA = 2, ARROW = 3, TEXT = 4;

	/** The image the annotation belongs to. */
	public ERImage image;
	public ERArray<Vector3f> dataProj, dataWorld = new ERArray<Vector3f>();
	protected ERCamera pView;
	protected Matrix4x4f mOri = new Matrix4x4f(), mInvOri = new Matrix4x4f();
	/** The tile the annotation is selected in, or null. */
	public ERTileView editor;
	protected boolean selected;
	protected Vector3f color = ERSettings.ANNOTATION_DEFAULT_COLOR;
	protected float alpha = 0.9f;
	public String label = "";
	protected String sufix = "";
	/** Label offset right of its handle, and the hit distance, in projected units. */
	protected float ROI_dist = 0.03f, tolerance = 0.05f;
	protected int usedROI = -1, action;
	protected int[] last_pos = { 0, 0 };
	/** Pointer positions of a creation in widget pixels; -1 when unset. */
	protected Vector3f start = new Vector3f(-1, -1, 0), current = new Vector3f(-1, -1, 0), prev = new Vector3f(-1, -1, 0);
	/** Arrow barbs are at most PPI / arrowhead_scale pixels. */
	protected float arrowhead_scale = 4.0f;
	protected Vector3f nearestProj = new Vector3f(), nearestWorld = new Vector3f();
	protected boolean noNearestProj = true, noNearestWorld = true;
	protected Vector3f delete_pos_p, delete_pos_w;
	protected boolean no_delete_pos_p = true;
	private float[] m_ProjKey;

	public AnnotationBase(ERMobileView host, ERWidget parent)
	{
		super(host, parent, true, true);
		if (this instanceof AnnotationRuler)
			sufix = " mm";
		else if (this instanceof AnnotationArea)
			sufix = " mm\u00b2";
		if (parent instanceof ERTileView) {
			image = ((ERTileView)parent).getImage();
			SetView((ERTileView)parent);
		}
	}

	/** A new annotation of the kind (RULER...), or null for another number. */
	public static AnnotationBase Create(int kind, ERMobileView host, ERTileView tile)
	{
		switch (kind) {
		case RULER: return new AnnotationRuler(host, tile);
		case AREA: return new AnnotationArea(host, tile);
		case ARROW: return new AnnotationArrow(host, tile);
		case TEXT: return new AnnotationText(host, tile);
		}
		return null;
	}

	/**
	 * The annotation of one .ima line on the image the tile shows ("ruler x1 y1 x2 y2", "free x1 y1
	 * ...", "pointer x1 y1 x2 y2", "text x y words", voxel positions), or null for other kinds.
	 */
	public static AnnotationBase FromIma(ERMobileView host, ERTileView tile, ERImage image, String line)
	{
		String[] f = line.trim().split("\\s+");
		int kind = f[0].equals("ruler") ? RULER : f[0].equals("free") ? AREA : f[0].equals("pointer") ? ARROW : f[0].equals("text") ? TEXT : 0;
		int n = kind == AREA ? (f.length - 1) / 2 : kind == TEXT ? 1 : 2;
		if (kind == 0 || tile.GetCamera() == null || f.length < 1 + 2 * n || (kind == AREA && n < 3))
			return null;
		AnnotationBase a = Create(kind, host, tile);
		a.image = image;
		ERArray<Vector3f> world = new ERArray<Vector3f>();
		ERArray<Vector3f> proj = new ERArray<Vector3f>();
		Matrix4x4f w2p = a.pView.GetWorldToProjected(a.mOri);
		try {
			for (int i = 0; i < n; i++) {
				world.add(new Vector3f(Float.parseFloat(f[1 + 2 * i]) * image.GetSpacingX(), Float.parseFloat(f[2 + 2 * i]) * image.GetSpacingY(), 0));
				proj.add(w2p.tra_h(world.get(i)));
			}
		} catch (NumberFormatException e) {
			return null;
		}
		if (kind == RULER || kind == ARROW) {
			a.start = a.pixel(proj.get(0));
			a.current = a.pixel(proj.get(1));
			a.RebuildCreation();
		} else
			a.dataProj = proj;
		if (kind == TEXT)
			for (int i = 3; i < f.length; i++)
				a.label += (i > 3 ? " " : "") + f[i];
		a.saveMe();
		// the exact points replace the ones that went through the pixels
		int[] idx = kind == RULER ? new int[] { 0, 3 } : new int[] { 0, 1 };
		for (int i = 0; i < n; i++)
			a.dataWorld.set(kind == AREA || kind == TEXT ? i : idx[i], world.get(i));
		a.makeProj(tile);
		a.makeLabel();
		return a;
	}

	/** Takes the tile's camera, orientation, renderer and viewport. */
	protected void SetView(ERTileView view)
	{
		ERCamera cam = view.GetCamera();
		if (cam == null)
			return;
		pView = cam;
		mOri = view.getOrientationTransform() != null ? view.getOrientationTransform() : new Matrix4x4f();
		mInvOri = mOri.inverse();
		if (view.GetRenderer() != null)
			SetRenderer(view.GetRenderer());
		if (cam.m_nX != m_nPosX || cam.m_nY != m_nPosY || cam.m_nWidth != m_nWidth || cam.m_nHeight != m_nHeight)
			Resize(cam.m_nX, cam.m_nY, cam.m_nWidth, cam.m_nHeight);
		m_ProjKey = ProjKey();
	}

	private float[] ProjKey()
	{
		float[] k = { pView.m_fCenterX, pView.m_fCenterY, pView.m_fScaleX, pView.m_fScaleY, pView.m_nX, pView.m_nY, pView.m_nWidth, pView.m_nHeight };
		float[] o = mOri.m;
		float[] r = new float[k.length + o.length];
		for (int i = 0; i < r.length; i++)
			r[i] = i < k.length ? k[i] : o[i - k.length];
		return r;
	}

	@Override
	public void Resize(int x, int y, int w, int h)
	{
		super.Resize(x, y, w, h);
		int m = Math.max(1, Math.min(w, h));
		tolerance = 24.0f / m;
		ROI_dist = 20.0f / Math.max(1, w);
	}

	/**
	 * Projects the points again through the tile's camera when they were projected through another
	 * camera or before it moved (the same image may show in two tiles).
	 */
	protected void Project(ERTileView view)
	{
		if (view == null || view.GetCamera() == null || dataWorld.size() == 0)
			return;
		if (dataProj == null || pView != view.GetCamera() || !Arrays.equals(m_ProjKey, ProjKey()))
			makeProj(view);
	}

	/**
	 * Draws the annotation in the tile, and its delete handle when it is selected there.
	 */
	public void Draw(ERTileView view)
	{
		Project(view);
		if (dataProj == null || renderer == null)
			return;
		UpdateView(view);
		if (selected) {
			calculateDeletePos();
			float dx = 6.0f / (m_nWidth / 2.0f), dy = 6.0f / (m_nHeight / 2.0f);
			Vector3f d = delete_pos_p;
			renderer.RenderLine(new float[] { d.x - dx, d.y - dy, d.x + dx, d.y + dy }, 2, color, alpha);
			renderer.RenderLine(new float[] { d.x - dx, d.y + dy, d.x + dx, d.y - dy }, 2, color, alpha);
		}
	}

	@Override
	public boolean OnMouseDown(int x, int y, int button)
	{
		Project(editor);
		return super.OnMouseDown(x, y, button);
	}

	@Override
	public boolean OnMouseMove(int x, int y, int button)
	{
		Project(editor);
		return super.OnMouseMove(x, y, button);
	}

	@Override
	public boolean OnMouseUp(int x, int y, int button)
	{
		Project(editor);
		return super.OnMouseUp(x, y, button);
	}

	/** Whether the canvas point is on the delete handle of a selected annotation. */
	public boolean IsOnDelete(int x, int y)
	{
		return selected && !no_delete_pos_p && dataProj != null && isNearPoint(w2p(x, y), delete_pos_p);
	}

	/** Creation: the pointer moved to (x, y) in canvas pixels. */
	public void CreateMove(int x, int y)
	{
		current = new Vector3f(x - m_nPosX, y - m_nPosY, 0);
		RebuildCreation();
	}

	/** Creation: draws the annotation being made. */
	public void CreateDraw()
	{
		if (renderer == null || dataProj == null)
			return;
		makeColor(true);
		UpdateViewCreation();
	}

	/**
	 * Creation: the pointer was released. False when the pointer did not move (the tile drops it);
	 * a text needs only its point.
	 */
	public boolean CreateEnd()
	{
		boolean moved = current.x != -1 && (current.x != start.x || current.y != start.y);
		if (dataProj == null || pView == null || (!moved && !(this instanceof AnnotationText)))
			return false;
		saveMe();
		return true;
	}

	// ---- what the four annotations use

	/** Projects dataWorld through the tile's camera. */
	protected void makeProj(ERTileView view)
	{
		SetView(view);
		Matrix4x4f w2p = pView.GetWorldToProjected(mOri);
		ERArray<Vector3f> p = new ERArray<Vector3f>();
		for (int i = 0; i < dataWorld.size(); i++)
			p.add(w2p.tra_h(dataWorld.get(i)));
		dataProj = p;
		clearNearestPoint();
	}

	protected void ProjectedToWorld(ERCamera cam, Matrix4x4f invOri)
	{
		Matrix4x4f p2w = cam.GetProjToWorld(invOri);
		ERArray<Vector3f> w = new ERArray<Vector3f>();
		for (int i = 0; i < dataProj.size(); i++)
			w.add(p2w.tra_h(dataProj.get(i)));
		dataWorld = w;
	}

	protected void makeColor(boolean sel)
	{
		color = sel ? ERSettings.ANNOTATION_DEFAULT_SELECTED_COLOR : ERSettings.ANNOTATION_DEFAULT_COLOR;
	}

	/** A small square handle around point i. */
	protected void markROI(int i, Vector3f c, float a)
	{
		Vector3f p = dataProj.get(i);
		float dx = 4.0f / (m_nWidth / 2.0f), dy = 4.0f / (m_nHeight / 2.0f);
		renderer.RenderLine(new float[] { p.x - dx, p.y - dy, p.x + dx, p.y - dy, p.x + dx, p.y + dy, p.x - dx, p.y + dy, p.x - dx, p.y - dy }, 1, c, a);
	}

	protected float GetGLCharSizeInches(int size, ERWidget w, float angle)
	{
		if (pView != null)
			return pView.GetGLCharSizeInches(size, true, angle);
		return 2.0f * size / Math.max(1, w.Height());
	}

	/** Hit code of a canvas point (see the subclass's isThisYours), -1 for a miss. */
	public int isThisYours(int x, int y, ERTileView view)
	{
		Project(view);
		return dataProj == null ? -1 : isThisYours(w2p(x, y), view);
	}

	/** Moves point i by minus delta (delta is old minus new pointer, projected). */
	protected void moveIndex(int i, Vector3f delta)
	{
		dataProj.set(i, dataProj.get(i).sub(delta));
		dataWorld.set(i, pView.GetProjToWorld(mInvOri).tra_h(dataProj.get(i)));
	}

	/** Canvas pixel to projected. */
	protected Vector3f w2p(int x, int y)
	{
		return new Vector3f((x - m_nPosX - m_nWidth / 2) / (float)(m_nWidth / 2), -(y - m_nPosY - m_nHeight / 2) / (float)(m_nHeight / 2), 0);
	}

	/** Projected to widget pixel. */
	protected int[] p2w(Vector3f p)
	{
		Vector3f v = pixel(p);
		return new int[] { Math.round(v.x), Math.round(v.y) };
	}

	private Vector3f pixel(Vector3f p)
	{
		return new Vector3f(p.x * (m_nWidth / 2) + m_nWidth / 2, -p.y * (m_nHeight / 2) + m_nHeight / 2, 0);
	}

	protected boolean isNearPoint(Vector3f a, Vector3f b)
	{
		return a.dist(b) < tolerance;
	}

	protected double roundFloat(float v, int digits)
	{
		double p = Math.pow(10, digits);
		return Math.round(v * p) / p;
	}

	protected void clearNearestPoint()
	{
		noNearestProj = true;
		noNearestWorld = true;
	}

	/** Keeps the drawn points, in world millimetres. */
	protected void saveAnnotation()
	{
		ProjectedToWorld(pView, mInvOri);
	}

	protected void saveMe()
	{
		saveAnnotation();
		makeLabel();
	}

	/** Creation starts at the canvas point. */
	public void MouseDown(int x, int y)
	{
		start = new Vector3f(x - m_nPosX, y - m_nPosY, 0);
		current = new Vector3f(-1, -1, 0);
		prev = new Vector3f(-1, -1, 0);
		dataProj = new ERArray<Vector3f>();
		dataProj.add(w2p(x, y));
	}

	public abstract void UpdateView(ERTileView view);

	public abstract void makeLabel();

	public abstract int isThisYours(Vector3f pointProj, ERTileView view);

	protected abstract Vector3f getNearestPoint(Vector3f v);

	public abstract void calculateDeletePos();

	/** Creation: rebuilds dataProj from start and current. */
	abstract void RebuildCreation();

	/** Creation: draws dataProj. */
	abstract void UpdateViewCreation();
}
