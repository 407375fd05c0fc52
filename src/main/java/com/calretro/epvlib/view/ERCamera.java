package com.calretro.epvlib.view;

import com.calretro.epvlib.erbase.ERImage;
import com.calretro.epvlib.math.Matrix4x4f;
import com.calretro.epvlib.math.Vector3f;

/**
 * The view of one image in a viewport (x, y, w, h in canvas pixels). World units are the image's
 * millimetres: voxel (u, v) is at world (u * spacingX, v * spacingY, 0), y down. Projected units
 * are the viewport's [-1,1] square with y up. The camera also holds the window/level to draw with.
 */
public class ERCamera
{
	public int m_nX, m_nY, m_nWidth, m_nHeight;
	/** World point at the viewport centre, and projected units per millimetre. */
	public float m_fCenterX, m_fCenterY, m_fScaleX, m_fScaleY;
	public float m_fWindow = 1.0f, m_fLevel = 0.5f;
	private boolean m_bWindowSet;
	private ERImage m_pImage;

	/**
	 * The eye position, orientation, projection kind, aspect and depth of the 3D camera this stands
	 * for are not needed to show one image flat, so they are not kept.
	 */
	public ERCamera(int x, int y, int w, int h, Vector3f pos, Matrix4x4f orient, boolean ortho, float aspect, float depth)
	{
		m_nX = x;
		m_nY = y;
		m_nWidth = Math.max(1, w);
		m_nHeight = Math.max(1, h);
		m_fScaleX = 2.0f / m_nWidth;
		m_fScaleY = 2.0f / m_nHeight;
	}

	/**
	 * Centres the view on the image; with keep true, a view already on an image of the same size
	 * stays where it is.
	 */
	public void LookAtSlice(ERImage image, boolean keep)
	{
		if (image == null)
			return;
		boolean same = m_pImage != null && m_pImage.GetWidth() * m_pImage.GetSpacingX() == image.GetWidth() * image.GetSpacingX()
				&& m_pImage.GetHeight() * m_pImage.GetSpacingY() == image.GetHeight() * image.GetSpacingY();
		m_pImage = image;
		if (keep && same)
			return;
		m_fCenterX = image.GetWidth() * image.GetSpacingX() / 2.0f;
		m_fCenterY = image.GetHeight() * image.GetSpacingY() / 2.0f;
	}

	/**
	 * Takes the image's window and level; with keep true, values set before are kept.
	 */
	public void SetWindowLevelForImage(ERImage image, boolean keep)
	{
		if (image == null || (keep && m_bWindowSet))
			return;
		m_fWindow = image.GetWindow();
		m_fLevel = image.GetLevel();
		m_bWindowSet = true;
	}

	/**
	 * Scales the view so the whole image fits the viewport. Only orientation 0 (no rotation) exists
	 * here, so the orientation arguments are not used.
	 */
	public void SetFit(int orientation, boolean animate, int newOrientation, float transition)
	{
		if (m_pImage == null)
			return;
		float mmPerPixel = Math.max(m_pImage.GetWidth() * m_pImage.GetSpacingX() / m_nWidth,
				m_pImage.GetHeight() * m_pImage.GetSpacingY() / m_nHeight);
		if (mmPerPixel <= 0)
			return;
		m_fScaleX = 2.0f / (m_nWidth * mmPerPixel);
		m_fScaleY = 2.0f / (m_nHeight * mmPerPixel);
	}

	/**
	 * The projected height of a character of size pixels.
	 */
	public float GetGLCharSizeInches(int size, boolean screen, float angle)
	{
		return 2.0f * size / m_nHeight;
	}

	/**
	 * World to projected, followed by the orientation transform.
	 */
	public Matrix4x4f GetWorldToProjected(Matrix4x4f orient)
	{
		Matrix4x4f w2p = new Matrix4x4f();
		w2p.r1(m_fScaleX, 0.0f, 0.0f);
		w2p.r2(0.0f, -m_fScaleY, 0.0f);
		w2p.t(-m_fScaleX * m_fCenterX, m_fScaleY * m_fCenterY, 0.0f);
		return orient == null ? w2p : orient.mul(w2p);
	}

	/**
	 * The inverse orientation transform, followed by projected to world.
	 */
	public Matrix4x4f GetProjToWorld(Matrix4x4f invOrient)
	{
		Matrix4x4f p2w = new Matrix4x4f();
		p2w.r1(1.0f / m_fScaleX, 0.0f, 0.0f);
		p2w.r2(0.0f, -1.0f / m_fScaleY, 0.0f);
		p2w.t(m_fCenterX, m_fCenterY, 0.0f);
		return invOrient == null ? p2w : p2w.mul(invOrient);
	}
}
