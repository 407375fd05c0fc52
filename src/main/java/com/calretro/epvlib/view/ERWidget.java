/*
 * Widgets form a tree in which each node holds its rectangle, its children and the renderer it
 * shares with them. Resize stores the new rectangle, runs ResizeSelf and ResizeChildren, and only
 * then records the size as the old one. UpdateView runs the animation hook and then draws the
 * widget before its visible children, so children paint over their parent. SetRenderer passes the
 * renderer down the whole subtree, and ProcessMessage climbs parent links until a widget overrides
 * it.
 */
package com.calretro.epvlib.view;

import com.calretro.epvlib.erbase.ERArray;
import com.calretro.epvlib.erbase.ERDoc;
import com.calretro.epvlib.math.Vector3f;

/**
 * A node of the view's widget tree: a rectangle in canvas pixels with children, drawn through the
 * shared renderer. UpdateView and Resize call the overridable hooks; input goes to the topmost
 * child that contains the point, then to the widget itself.
 */
public abstract class ERWidget
{
	protected ERMobileView m_Host;
	protected ERWidget m_Parent;
	/**
	 * old_Width and old_Height hold the size from the previous Resize, so the hooks can compare it
	 * with the new one; they are 0 until the first Resize finishes.
	 */
	protected int m_nPosX, m_nPosY, m_nWidth, m_nHeight, old_Width, old_Height;
	protected ERArray<ERWidget> children;
	protected ERRenderer renderer;
	protected Vector3f m_vScale = new Vector3f(1.0f, 1.0f, 1.0f);
	protected Vector3f m_vTranslate = new Vector3f(0.0f, 0.0f, 0.0f);
	/**
	 * These flags record whether setScale or setTranslate was called, since the default vectors
	 * give unit scale and zero translation.
	 */
	protected boolean scaleSet, transSet;
	protected int m_nIconWidth, m_nIconHeight;
	public int nEventID;
	protected ERTimeStamp m_AnimTimeStamp = new ERTimeStamp();
	private boolean m_bActive, m_bVisible;

	public ERWidget(ERMobileView host, ERWidget parent, boolean active, boolean visible)
	{
		m_Host = host;
		m_Parent = parent;
		m_bActive = active;
		m_bVisible = visible;
		children = new ERArray<ERWidget>();
		// makeChildren runs inside this constructor, before any subclass field initializers or
		// constructor body. An override can rely only on the host, parent, flags and the empty
		// children list set above.
		makeChildren();
	}

	public void Resize(int x, int y, int w, int h)
	{
		m_nPosX = x;
		m_nPosY = y;
		m_nWidth = w;
		m_nHeight = h;
		ResizeSelf();
		ResizeChildren();
		// The old size is written after both hooks ran, so during ResizeSelf and ResizeChildren it
		// still holds the previous size.
		old_Width = m_nWidth;
		old_Height = m_nHeight;
	}

	public void UpdateView()
	{
		UpdateView((ERDoc)null);
	}

	public void UpdateView(ERDoc doc)
	{
		// A hidden widget skips animating and drawing for itself and its whole subtree.
		if (!m_bVisible)
			return;
		AnimateParameters();
		UpdateViewSelf(doc);
		UpdateViewChildren(doc);
	}

	protected void UpdateViewSelf(ERDoc doc)
	{
	}

	protected void UpdateViewChildren(ERDoc doc)
	{
		for (int i = 0; i < children.size(); i++)
			if (children.get(i).isVisible())
				children.get(i).UpdateView(doc);
	}

	protected void ResizeSelf()
	{
	}

	protected void ResizeChildren()
	{
	}

	protected void makeChildren()
	{
	}

	protected void SetRendererChildren()
	{
		for (int i = 0; i < children.size(); i++)
			children.get(i).SetRenderer(renderer);
	}

	protected void AnimateParameters()
	{
	}

	public void SetRenderer(ERRenderer r)
	{
		renderer = r;
		// The renderer goes only to the children present now, so a child added later needs its own
		// SetRenderer call.
		SetRendererChildren();
	}

	public ERRenderer GetRenderer() { return renderer; }

	public void setScale(Vector3f s)
	{
		m_vScale = s;
		scaleSet = true;
	}

	public void setTranslate(Vector3f t)
	{
		m_vTranslate = t;
		transSet = true;
	}

	public void setActive(boolean active) { m_bActive = active; }
	public void setVisible(boolean visible) { m_bVisible = visible; }
	public boolean isActive() { return m_bActive; }
	public boolean isVisible() { return m_bVisible; }

	/** The button id; -1 for anything but a button. */
	public int Id() { return -1; }

	public void setIconSize(int w, int h)
	{
		m_nIconWidth = w;
		m_nIconHeight = h;
	}

	public int PosX() { return m_nPosX; }
	public int PosY() { return m_nPosY; }
	public int Width() { return m_nWidth; }
	public int Height() { return m_nHeight; }

	public boolean Contains(int x, int y)
	{
		// The rectangle is half-open: with m_nPosX 10 and m_nWidth 20, x 10 through 29 is inside
		// and 30 is outside. A zero width contains no point.
		return x >= m_nPosX && y >= m_nPosY && x < m_nPosX + m_nWidth && y < m_nPosY + m_nHeight;
	}

	/**
	 * Passes a message up the tree; ERMobileView, the root, handles it.
	 */
	public void ProcessMessage(int msg, Vector3f pos, String params)
	{
		// The base version forwards the message to the parent; a widget with no parent drops it.
		if (m_Parent != null)
			m_Parent.ProcessMessage(msg, pos, params);
	}

	/** A child button was clicked; pos is the pointer in canvas pixels. */
	public void onButtonEvent(int id, ERClickEvent e, Vector3f pos)
	{
	}

	protected boolean MouseDown(int x, int y, int button) { return false; }
	protected boolean MouseUp(int x, int y, int button) { return false; }
	protected boolean MouseMove(int x, int y, int button) { return false; }
	protected boolean TouchBegin(ERTouchEvent te) { return false; }
	protected boolean TouchEnd(ERTouchEvent te) { return false; }
	protected boolean TouchMove(ERTouchEvent te, ERTouchEvent pte) { return false; }

	/** The topmost active visible child containing the point, or null. */
	protected ERWidget ChildAt(int x, int y)
	{
		// The scan runs from the last child to the first, so later children count as on top. If
		// children 0 and 1 overlap at the point, child 1 gets it.
		for (int i = children.size() - 1; i >= 0; i--) {
			ERWidget w = children.get(i);
			if (w.isActive() && w.isVisible() && w.Contains(x, y))
				return w;
		}
		return null;
	}

	public boolean OnMouseDown(int x, int y, int button)
	{
		// An inactive widget refuses the event without asking its children, so its whole subtree
		// ignores input.
		if (!m_bActive)
			return false;
		ERWidget w = ChildAt(x, y);
		// Only a true from the child ends dispatch; a false falls through to this widget's own
		// handler.
		if (w != null && w.OnMouseDown(x, y, button))
			return true;
		return MouseDown(x, y, button);
	}

	public boolean OnMouseUp(int x, int y, int button)
	{
		if (!m_bActive)
			return false;
		ERWidget w = ChildAt(x, y);
		if (w != null && w.OnMouseUp(x, y, button))
			return true;
		return MouseUp(x, y, button);
	}

	public boolean OnMouseMove(int x, int y, int button)
	{
		if (!m_bActive)
			return false;
		ERWidget w = ChildAt(x, y);
		if (w != null && w.OnMouseMove(x, y, button))
			return true;
		return MouseMove(x, y, button);
	}

	public boolean OnTouchBegin(ERTouchEvent te)
	{
		if (!m_bActive)
			return false;
		// Only the first touch point picks the child, but the child receives every point of the
		// event.
		ERWidget w = ChildAt((int)te.x[0], (int)te.y[0]);
		if (w != null && w.OnTouchBegin(te))
			return true;
		return TouchBegin(te);
	}

	public boolean OnTouchEnd(ERTouchEvent te)
	{
		if (!m_bActive)
			return false;
		ERWidget w = ChildAt((int)te.x[0], (int)te.y[0]);
		if (w != null && w.OnTouchEnd(te))
			return true;
		return TouchEnd(te);
	}

	public boolean OnTouchMove(ERTouchEvent te, ERTouchEvent pte)
	{
		if (!m_bActive)
			return false;
		ERWidget w = ChildAt((int)te.x[0], (int)te.y[0]);
		// The previous event pte is passed on unchanged, and the child is chosen by the current
		// first point.
		if (w != null && w.OnTouchMove(te, pte))
			return true;
		return TouchMove(te, pte);
	}
}
