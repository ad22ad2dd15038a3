// Stand-in for the host IDE's design items: a rectangle in float coordinates.
package com.adobe.flexide.designitems.utils;

import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

public class FloatRectangle extends Rectangle2D.Float
{
	public FloatRectangle()
	{
	}

	public FloatRectangle(float x, float y, float width, float height)
	{
		super(x, y, width, height);
	}

	public FloatRectangle(Rectangle2D r)
	{
		super((float)r.getX(), (float)r.getY(), (float)r.getWidth(), (float)r.getHeight());
	}

	public float getLeft()
	{
		return x;
	}

	public float getTop()
	{
		return y;
	}

	public float getRight()
	{
		return x + width;
	}

	public float getBottom()
	{
		return y + height;
	}

	public Point2D.Float getCenter()
	{
		return new Point2D.Float(x + width / 2, y + height / 2);
	}

	/** The smallest rectangle holding both; null counts as empty. */
	public FloatRectangle union(FloatRectangle r)
	{
		return outerBounding(this, r);
	}

	public static FloatRectangle outerBounding(FloatRectangle a, FloatRectangle b)
	{
		if (a == null)
			return b;
		if (b == null)
			return a;
		float l = Math.min(a.x, b.x), t = Math.min(a.y, b.y);
		return new FloatRectangle(l, t, Math.max(a.getRight(), b.getRight()) - l, Math.max(a.getBottom(), b.getBottom()) - t);
	}
}
