/*
 * Joins the transform, normalization and constraint operations with lifecycle calls: refresh
 * rebuilds the helper's working surface, dispose releases it, and waitForUpdateComplete blocks
 * until pending updates finish, while the getters expose the model, commanders and item filter in
 * use.
 */
package com.adobe.thermo.geometry;

import com.adobe.flexbuilder.mxmlmodel.IMXMLModel;
import com.adobe.flexide.designitems.modeltree.IItemFilter;
import com.adobe.flexide.designitems.surface.DesignCommander;
import com.adobe.flexide.designitems.surface.GeometryCommander;

/**
 * interface for geometry helpers
 * that perform normalization, transformation etc
 *
 */
public interface IGeometryHelper extends ITransformManager, INormalizationManager, IConstraintManager{

	abstract void refresh();

	abstract void dispose();

	abstract void waitForUpdateComplete();

	abstract IMXMLModel getModel();

	abstract DesignCommander getDesignCommander();

	abstract GeometryCommander getGeometryCommander();
	
	public IItemFilter getItemFilter();
}
