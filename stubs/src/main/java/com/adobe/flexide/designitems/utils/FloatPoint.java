// Stand-in for the host IDE's design items: a point in float coordinates.
package com.adobe.flexide.designitems.utils;

import java.awt.geom.Point2D;

public class FloatPoint extends Point2D.Float
{
	public FloatPoint()
	{
	}

	public FloatPoint(float x, float y)
	{
		super(x, y);
	}
}
