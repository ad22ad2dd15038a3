/*
 * Stand-in for the host IDE's project model (plain and working; called members only).
 */
package com.adobe.flexbuilder.project.internal;

import com.adobe.flexbuilder.project.IFlexProject;
import com.adobe.flexbuilder.project.actionscript.IMutableActionScriptProjectSettings;
import com.adobe.flexbuilder.project.actionscript.internal.ActionScriptProject;

import org.eclipse.core.resources.IProject;

public class FlexProject extends ActionScriptProject implements IFlexProject
{
	public FlexProject(IProject project)
	{
		super(project);
	}

	public IMutableActionScriptProjectSettings getFlexProjectSettings()
	{
		return load();
	}
}
