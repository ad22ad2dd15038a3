// Stand-in for the host IDE's design context of a surface: bounds changes made on the board.
package com.adobe.flexide.designitems.surface;

import com.adobe.flexbuilder.mxmlmodel.IComponentInstance;
import com.adobe.flexide.designitems.utils.FloatPoint;

public class DesignContext
{
	private final DesignSurface mySurface;

	DesignContext(DesignSurface surface)
	{
		mySurface = surface;
	}

	/** A component's size or location was changed on the board and written to the model: the surface measures it again. */
	public void changeComponentBounds(IComponentInstance comp, FloatPoint newSize, FloatPoint deltaSize, FloatPoint newLocation,
		FloatPoint deltaLocation, boolean fromPlayer, boolean animate)
	{
		mySurface.refreshItemForGeometry(comp);
	}
}
