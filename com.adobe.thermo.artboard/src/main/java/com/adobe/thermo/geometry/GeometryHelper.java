package com.adobe.thermo.geometry;

import com.adobe.flexbuilder.mxmlmodel.IMXMLModel;
import com.adobe.flexide.designitems.modeltree.IItemFilter;

/**
 * Helper for performing a batch of geometry and constraint operations.
 *
 * This is for when you need multiple geometry or constraint read and write
 * operations strung together.
 *
 */
class GeometryHelper extends ConstraintManager
{
	/**
	 * At the time of creation, if model is a stateful model and only
	 * editing the currently viewed state, use tryUseOnscreenSurface=true;
	 * otherwise, pass false.
	 */
	GeometryHelper( IMXMLModel model, boolean tryUseOnscreenSurface, IItemFilter itemFilter )
	{
		// Adds no behaviour; it exposes ConstraintManager's constructor inside this package.
		super(model, tryUseOnscreenSurface, itemFilter);
	}
}
