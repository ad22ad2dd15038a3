package com.adobe.thermo.geometry;

import com.adobe.flexbuilder.mxmlmodel.states.IStatefulMXMLModel;

/**
 * interface for geometry helper
 * factories that create/dispose helper instances
 * when they are needed and 
 * encapsulate the offscreen model
 *
 */

public interface ILazyGeometryFactory {

	//Interface meant for clients who want to encapsulate offscreen model and geometry helper.
	//since we want these only when needed
	public abstract IStatefulMXMLModel getOffscreenModel();

	/**
	 * Implementations may create the helper on first call instead of up front.
	 */
	public abstract IGeometryHelper getGeometryHelper();
}
