package com.calretro.epvlib.math;

/**
 * A 4x4 float matrix, row-major in m (m[row * 4 + col]), acting on column vectors. A new matrix
 * is the identity. mul, inverse and tra_h return new objects.
 */
public class Matrix4x4f
{
	public float[] m = new float[16];

	public Matrix4x4f()
	{
		m[0] = m[5] = m[10] = m[15] = 1.0f;
	}

	/** Sets the first three entries of row 1. */
	public void r1(float x, float y, float z) { m[0] = x; m[1] = y; m[2] = z; }
	/** Sets the first three entries of row 2. */
	public void r2(float x, float y, float z) { m[4] = x; m[5] = y; m[6] = z; }
	/** Sets the first three entries of row 3. */
	public void r3(float x, float y, float z) { m[8] = x; m[9] = y; m[10] = z; }
	/** Sets the translation (the fourth column of rows 1 to 3). */
	public void t(float x, float y, float z) { m[3] = x; m[7] = y; m[11] = z; }

	/**
	 * this * b: transforming with the result applies b first, then this.
	 */
	public Matrix4x4f mul(Matrix4x4f b)
	{
		Matrix4x4f r = new Matrix4x4f();
		for (int i = 0; i < 4; i++)
			for (int j = 0; j < 4; j++) {
				float s = 0;
				for (int k = 0; k < 4; k++)
					s += m[i * 4 + k] * b.m[k * 4 + j];
				r.m[i * 4 + j] = s;
			}
		return r;
	}

	/**
	 * The inverse, by Gauss-Jordan elimination with partial pivoting; the identity when singular.
	 */
	public Matrix4x4f inverse()
	{
		float[] a = new float[16];
		for (int i = 0; i < 16; i++)
			a[i] = m[i];
		Matrix4x4f r = new Matrix4x4f();
		float[] b = r.m;
		for (int c = 0; c < 4; c++) {
			int p = c;
			for (int i = c + 1; i < 4; i++)
				if (Math.abs(a[i * 4 + c]) > Math.abs(a[p * 4 + c]))
					p = i;
			if (a[p * 4 + c] == 0)
				return new Matrix4x4f();
			for (int j = 0; j < 4; j++) {
				float t = a[c * 4 + j]; a[c * 4 + j] = a[p * 4 + j]; a[p * 4 + j] = t;
				t = b[c * 4 + j]; b[c * 4 + j] = b[p * 4 + j]; b[p * 4 + j] = t;
			}
			float d = a[c * 4 + c];
			for (int j = 0; j < 4; j++) {
				a[c * 4 + j] /= d;
				b[c * 4 + j] /= d;
			}
			for (int i = 0; i < 4; i++) {
				float f = a[i * 4 + c];
				if (i == c || f == 0)
					continue;
				for (int j = 0; j < 4; j++) {
					a[i * 4 + j] -= f * a[c * 4 + j];
					b[i * 4 + j] -= f * b[c * 4 + j];
				}
			}
		}
		return r;
	}

	/**
	 * Transforms the point (x, y, z, 1) and divides by the resulting w.
	 */
	public Vector3f tra_h(Vector3f v)
	{
		float x = m[0] * v.x + m[1] * v.y + m[2] * v.z + m[3];
		float y = m[4] * v.x + m[5] * v.y + m[6] * v.z + m[7];
		float z = m[8] * v.x + m[9] * v.y + m[10] * v.z + m[11];
		float w = m[12] * v.x + m[13] * v.y + m[14] * v.z + m[15];
		if (w != 0 && w != 1)
			return new Vector3f(x / w, y / w, z / w);
		return new Vector3f(x, y, z);
	}
}
