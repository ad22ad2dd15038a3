/*
 * Holds the component libraries in a map keyed by each library's getName, in insertion order, and
 * answers lookups of libraries and their components. The project queries compare project names
 * with library names and resolve library files against the current project of WorkspaceManager.
 */
package com.adobe.thermo.core.workspace;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.ArrayList;
import java.util.Map;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;

/** The component libraries, by name (a library project's library is named after the project). */
public class ComponentLibraryManager
{
	private static final ComponentLibraryManager ourInstance = new ComponentLibraryManager();
	private final Map<String, IComponentLibrary> myLibraries = new LinkedHashMap<String, IComponentLibrary>();

	public static ComponentLibraryManager getInstance()
	{
		return ourInstance;
	}

	public synchronized void addLibrary(IComponentLibrary library)
	{
		// A library whose name is already present replaces the earlier one but keeps that one's
		// place in the order.
		myLibraries.put(library.getName(), library);
	}

	public synchronized IComponentLibrary getLibraryByName(String name)
	{
		return myLibraries.get(name);
	}

	public synchronized List<IComponentLibrary> getLibraries()
	{
		// Returns a copy, so a caller may iterate it while libraries are being added.
		return new ArrayList<IComponentLibrary>(myLibraries.values());
	}

	public ILibraryComponent getComponent(String libraryName, String componentName)
	{
		IComponentLibrary library = getLibraryByName(libraryName);
		return library == null ? null : library.getComponent(componentName);
	}

	/** Whether the project is one of the libraries' projects. */
	public boolean containsLibrary(IProject project)
	{
		return getLibraryByName(project.getName()) != null;
	}

	/** Whether the current project has a file at the library file's place (so nothing needs copying). */
	public boolean doesCurrentProjectContainDefinition(IFile libraryFile)
	{
		IProject project = WorkspaceManager.getInstance().getCurrentProject();
		// Resolves the file's project-relative path inside the current project; a library's
		// src/a/B.mxml is checked as src/a/B.mxml of the current project. With no current project
		// the answer is false.
		return project != null && project.getFile(libraryFile.getProjectRelativePath()).exists();
	}

	/** The qualified name the component's definition has in the current project. */
	public String getCurrentDefinitionByComponent(ILibraryComponent component)
	{
		return component.getQualifiedName();
	}
}
