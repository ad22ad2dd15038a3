/*
 * Stand-in for the host IDE's project model (plain and working; called members only).
 */
package com.adobe.flexbuilder.project.internal;

import com.adobe.flexbuilder.project.IFlexLibraryProject;
import com.adobe.flexbuilder.project.IMutableFlexLibraryProjectSettings;
import com.adobe.flexbuilder.project.actionscript.internal.ActionScriptProject;

import org.eclipse.core.resources.IProject;

/** A library project: no main application; its output is the bin folder. */
public class FlexLibraryProject extends ActionScriptProject implements IFlexLibraryProject
{
	public FlexLibraryProject(IProject project)
	{
		super(project);
	}

	public IMutableFlexLibraryProjectSettings getFlexLibraryProjectSettingsClone()
	{
		return load();
	}

	@Override
	public org.eclipse.core.resources.IContainer getOutputContainer()
	{
		return project.getFolder(setting("outputFolder", "bin"));
	}
}
