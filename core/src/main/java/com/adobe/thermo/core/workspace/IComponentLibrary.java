/*
 * Contract for a component library: its name, its replaceable component list, lookup by component
 * name, the backing library project, and a map from component files to their asset files.
 */
package com.adobe.thermo.core.workspace;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IPath;

import com.adobe.flexbuilder.project.IFlexLibraryProject;

/** A named set of components offered in the component library panel. */
public interface IComponentLibrary
{
	String getName();
	ArrayList<ILibraryComponent> getComponents();
	void setComponents(List<ILibraryComponent> components);
	ILibraryComponent getComponent(String componentName);
	IFlexLibraryProject getFlexLibraryProject();
	/** Each component file with the asset files it uses. */
	Map<IPath, List<IPath>> getAssetMap();
	void setAssets(Map<IPath, List<IPath>> assets);
}
