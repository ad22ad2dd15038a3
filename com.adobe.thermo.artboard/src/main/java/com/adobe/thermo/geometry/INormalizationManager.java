/*
 * Declares the normalization operations a geometry helper offers: aligning edges, checking whether
 * an item can have geometry, fixing up components, and normalizing groups, lines, paths and whole
 * models. Group normalization can be scoped to all states, a given set of states, the current
 * state or a given collection of groups. Every editing operation may throw ModelEditException,
 * while the queries canHaveGeometry and hasCompliantGeometry declare no exception.
 */
package com.adobe.thermo.geometry;

import com.adobe.flexbuilder.designmodel.ModelEditException;
import com.adobe.flexbuilder.mxmlmodel.IComponentInstance;
import com.adobe.flexbuilder.mxmlmodel.IMXMLItem;

import java.util.Collection;
import java.util.Set;

public interface INormalizationManager {
	
	public abstract void alignEdges(IComponentInstance instance , boolean includeEdges) throws ModelEditException ;
	
	boolean canHaveGeometry(IMXMLItem item) ;
	
	public abstract String hasCompliantGeometry();
	
	public abstract void fixupComponents(java.util.Collection<? extends IComponentInstance> instances, boolean fixGeoOnly, boolean fixNonGeoOnly) throws ModelEditException;
	
	public abstract void normalizeGroupsInAllStates() throws ModelEditException;
	
	public abstract void normalizeGroupsInStates(Set<String> targetedStates) throws ModelEditException;
	
	public abstract void normalizeGroups(java.util.Collection<? extends IComponentInstance> groups, boolean recurse) throws ModelEditException;
	
	public abstract void normalizeGroupsInCurrentState() throws ModelEditException ;
	
	public abstract void normalizeLine(IComponentInstance item) throws ModelEditException ;
	
	public abstract void normalizeModelInAllStates(boolean includeGroups) throws ModelEditException;
	
	/**
	 * Unlike normalizeModelInAllStates, this returns a collection of strings to the caller.
	 */
	public abstract Collection<String> normalizeModel(boolean includeGroups) throws ModelEditException;
	
	public abstract  void normalizePath(IComponentInstance item) throws ModelEditException ;
	
}
