/*
 * Stand-in for the host IDE's project model (plain and working; called members only).
 */
package com.adobe.flexbuilder.project.actionscript;

import com.adobe.flexbuilder.project.FlexProjectManager;
import com.adobe.flexbuilder.project.actionscript.internal.ActionScriptProject;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;

public class ActionScriptCore
{
	/** The model of the project holding the resource, or null. */
	public static IActionScriptProject getProject(IResource resource)
	{
		return resource == null ? null : FlexProjectManager.getActionScriptOrFlexProject(resource.getProject());
	}

	/** Forgets the model linked to the Eclipse project, so the next lookup builds it afresh. */
	public static void unlinkFromEclipseProject(ActionScriptProject model, IProject project)
	{
		FlexProjectManager.link(project, null);
	}
}
