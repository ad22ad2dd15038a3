package com.adobe.thermo.geometry;

import com.adobe.flexbuilder.designmodel.IDesignItem;
import com.adobe.flexbuilder.mxmlmodel.IComponentInstance;
import com.adobe.flexbuilder.mxmlmodel.IMXMLItem;
import com.adobe.flexide.fcproject.FCGeometryPropertyManager;

/**
 * This is a model pass which aligns the edges of all objects and discards negative scale values.
 * 
 */
public class NormalizeModelPass2 extends NormalizeModelPass
{
	private IGeometryHelper gh;
	
	NormalizeModelPass2(IGeometryHelper gh)
	{
		this.gh = gh;
	}

	public void postVisit(IDesignItem item)
	{
	}
	
	public void preVisit(IDesignItem item)
	{
		try
		{
			normalizeItemGeometry((IMXMLItem) item);
		}
		catch(Exception e)
		{
			e.printStackTrace();
			// Continue anyway...
		}
	}

	@SuppressWarnings("cast")
	private void normalizeItemGeometry(IMXMLItem item) throws Exception
	{
		// Same skip rules as the first pass, so both passes touch the same set of items.
		if(!gh.canHaveGeometry(item))
		{
			return;
		}

		if(GeometryManager.isInMaskOrManagedLayout(item))
		{
			return;
		}

		IComponentInstance component = (IComponentInstance) item;

		// Remove negative scales entirely and fix up the bounds by
		// brute-forced shrinking as we ensure that things are aligned exactly
		// at the edges
		double origScaleX = FCGeometryPropertyManager.getProperty(component, "scaleX");
		double origScaleY = FCGeometryPropertyManager.getProperty(component, "scaleY");

		// The original scales must be read before this call, because with adjustScale true it
		// rewrites negative scales.
		gh.alignEdges(component, true);

		// A flip on both axes adds the warning key twice, once per axis. The asserts only run when
		// assertions are enabled.
		if(origScaleX < 0.0)
		{
			// After calling alignEdges with adjustScale = true, should not have
			// negative scale values
			double newScaleX = FCGeometryPropertyManager.getProperty(component, "scaleX");
			assert (newScaleX > 0.0);
			warningKeys.add(NormalizeModelPass.IMPORT_WARNING_NEGATIVE_SCALE_DISCARDED);
		}

		if(origScaleY < 0.0)
		{
			// After calling alignEdges with adjustScale = true, should not have
			// negative scale values
			double newScaleY = FCGeometryPropertyManager.getProperty(component, "scaleY");
			assert (newScaleY > 0.0);
			warningKeys.add(NormalizeModelPass.IMPORT_WARNING_NEGATIVE_SCALE_DISCARDED);
		}

	}
}
