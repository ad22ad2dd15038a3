/*
 * A Runnable that calls dispose on a geometry helper; GeometryHelperFactory queues it on the
 * display so disposal runs after the current call stack.
 */
package com.adobe.thermo.utils;

import com.adobe.thermo.geometry.IGeometryHelper;

final class DisposeGeometryHelperTask implements Runnable
{
	final GeometryHelperFactory outer;
	private final Object geometryHelper;

	DisposeGeometryHelperTask(GeometryHelperFactory geometryHelperFactory, 
	                          Object geometryHelper)
	{
		outer = geometryHelperFactory;
		this.geometryHelper = geometryHelper;
	}

	public void run()
	{
		((IGeometryHelper)geometryHelper).dispose();
	}
}
