// Stand-in for the host IDE's design surface commanders: the base that holds the surface.
package com.adobe.flexide.designitems.surface;

import java.awt.geom.Point2D;

public class Commander
{
	/** A point or size in double coordinates. */
	public static class DoublePoint extends Point2D.Double
	{
		public DoublePoint()
		{
		}

		public DoublePoint(double x, double y)
		{
			super(x, y);
		}
	}

	protected final DesignSurface mySurface;

	protected Commander(DesignSurface surface)
	{
		mySurface = surface;
	}

	public DesignSurface getSurface()
	{
		return mySurface;
	}
}
