/*
 * Stand-in for the host IDE's project model (plain and working; called members only).
 */
package com.adobe.flexbuilder.project.actionscript;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;

/** A project whose settings live in the .actionScriptProperties file at its root. */
public interface IActionScriptProject
{
	IProject getProject();

	IMutableActionScriptProjectSettings getProjectSettings();

	IMutableActionScriptProjectSettings getProjectSettingsClone();

	void setProjectDescription(IMutableActionScriptProjectSettings settings, IProgressMonitor monitor) throws CoreException;

	IContainer[] getSourceContainers();

	IContainer getOutputContainer();

	IFile getMainApplication();

	IFile[] getApplicationFiles();

	/** @param path project-relative, or a file-system location in the project */
	IFile getFile(IPath path) throws org.eclipse.core.runtime.CoreException;

	IPath makeSourceRelativePath(IResource resource);
}
