package com.adobe.thermo.core.workspace;

import org.eclipse.core.resources.IProject;

/** SHIM: compile-only stand-in for the absent class (nobody writes it this session). */
public class ComponentLibraryManager
{
	public static ComponentLibraryManager getInstance()
	{
		throw new UnsupportedOperationException();
	}

	public boolean containsLibrary(IProject project)
	{
		throw new UnsupportedOperationException();
	}
}
