/*
 * Stand-in for the host IDE's desktop (AIR) projects and packaging: plain and working, called
 * members only. The desktop runtime is not rebuilt; a package is a zip with the descriptor.
 */
package com.adobe.flexbuilder.project.air;

import com.adobe.flexbuilder.project.FlexProjectManager;
import com.adobe.flexbuilder.project.actionscript.IActionScriptProject;
import com.adobe.flexbuilder.project.internal.ProjectNature;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;

/** Makes a project a desktop project, with the model doCreate gives. */
public abstract class ApolloProjectCreator
{
	protected abstract IActionScriptProject doCreate() throws CoreException;

	/** The project's desktop model: the one it has, or a new one from doCreate. */
	public IActionScriptProject safeGetOrCreate(IProject project) throws CoreException
	{
		IApolloProject existing = ApolloProjectCore.getApolloProject(project);
		if (existing != null)
			return existing;
		IActionScriptProject created = doCreate();
		ProjectNature.addNatures(project, ProjectNature.APOLLO);
		FlexProjectManager.link(project, created);
		return created;
	}
}
