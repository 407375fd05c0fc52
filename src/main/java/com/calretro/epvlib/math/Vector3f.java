package com.calretro.epvlib.math;

/**
 * A 3-component float vector. add, sub, mul, crs, cpy and inv return new vectors; nrm, scl and
 * inc change this one.
 */
public class Vector3f
{
	public float x, y, z;

	public Vector3f()
	{
	}

	public Vector3f(float x, float y, float z)
	{
		this.x = x;
		this.y = y;
		this.z = z;
	}

	public Vector3f add(Vector3f v)
	{
		return new Vector3f(x + v.x, y + v.y, z + v.z);
	}

	public Vector3f sub(Vector3f v)
	{
		return new Vector3f(x - v.x, y - v.y, z - v.z);
	}

	public Vector3f mul(float f)
	{
		return new Vector3f(x * f, y * f, z * f);
	}

	/**
	 * Component-wise reciprocal, to undo a scaling.
	 */
	public Vector3f inv()
	{
		return new Vector3f(1.0f / x, 1.0f / y, 1.0f / z);
	}

	public Vector3f crs(Vector3f v)
	{
		return new Vector3f(y * v.z - z * v.y, z * v.x - x * v.z, x * v.y - y * v.x);
	}

	public float dot(Vector3f v)
	{
		return x * v.x + y * v.y + z * v.z;
	}

	public float len()
	{
		return (float)Math.sqrt(x * x + y * y + z * z);
	}

	public float dist(Vector3f v)
	{
		return sub(v).len();
	}

	public Vector3f cpy()
	{
		return new Vector3f(x, y, z);
	}

	/**
	 * Makes this vector unit length; a zero vector stays zero.
	 */
	public Vector3f nrm()
	{
		float l = len();
		if (l != 0)
			scl(1.0f / l);
		return this;
	}

	public Vector3f scl(float f)
	{
		x *= f;
		y *= f;
		z *= f;
		return this;
	}

	public Vector3f inc(Vector3f v)
	{
		x += v.x;
		y += v.y;
		z += v.z;
		return this;
	}
}
