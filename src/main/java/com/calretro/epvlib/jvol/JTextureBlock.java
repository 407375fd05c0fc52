package com.calretro.epvlib.jvol;

import com.calretro.epvlib.erbase.ERImage;
import com.calretro.epvlib.math.Vector3f;
import com.googlecode.gwtgl.array.ArrayBufferView;

/**
 * One rectangular block of an image's voxels, downloaded and drawn as one texture.
 */
public class JTextureBlock
{
	/** 0 waiting, 1 requested. */
	public int status = 0;
	/** x, y of the block's top-left voxel. */
	public Vector3f tile_pos;
	/** Width and height in voxels. */
	public Vector3f texture_size;
	public ERImage owner;
	/** The voxels, null until downloaded. */
	public ArrayBufferView pData = null;
	/** Index of the block in its image. */
	public int ordinal;

	public JTextureBlock(ERImage owner, int ordinal, int x, int y, int width, int height)
	{
		this.owner = owner;
		this.ordinal = ordinal;
		tile_pos = new Vector3f(x, y, 0);
		texture_size = new Vector3f(width, height, 1);
	}

	public int GetDataSizeInBytes()
	{
		return (int)texture_size.x * (int)texture_size.y * owner.BytesPerVoxel();
	}
}
