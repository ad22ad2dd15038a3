/*
 * Describes one library component by its names, preview image path, owning library, category tags
 * and skinnability, and components compare through compareTo. Unless overridden, the defaults make
 * a component a framework control with isFPO false and no asset file.
 */
package com.adobe.thermo.core.workspace;

import org.eclipse.core.runtime.IPath;

/** A component of a component library (a framework control, a placeholder, a library project's component). */
public interface ILibraryComponent extends Comparable<ILibraryComponent>
{
	String getComponentName();
	String getQualifiedName();
	String getUIFriendlyName();
	IPath getComponentPreviewPath();
	void setComponentPreviewPath(IPath location);
	IComponentLibrary getLibrary();
	void setLibrary(IComponentLibrary library);
	ComponentsLibraryDataModel.CategoryTag[] getCategoryTags();
	boolean isSkinnable();

	/** A framework control (the libraries of project components and placeholders say otherwise). */
	default boolean isNative() { return true; }
	default boolean isFPO() { return false; }
	/** The placeholder's asset; null for other components. */
	default IPath getAssetFile() { return null; }
}
