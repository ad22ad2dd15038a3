/*
 * Stand-in for the host IDE's launching of an application (plain and working; called members only).
 * The player or browser that would show the result is not rebuilt: a launch prints and records
 * (as the launch attribute URL_ATTRIBUTE) the page it would show.
 */
package com.adobe.flexide.launching;

import com.adobe.flexbuilder.project.FlexProjectManager;
import com.adobe.flexbuilder.project.actionscript.IActionScriptProject;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.Path;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;

/** A launch configuration seen as the project and application it runs. */
public class FlexLaunchConfigurationWorkingCopy implements IFlexLaunchConfiguration
{
	public static final String ATTR_PROJECT = "com.adobe.flexide.launching.project";
	public static final String ATTR_APPLICATION = "com.adobe.flexide.launching.application";

	private final ILaunchConfiguration config;

	public FlexLaunchConfigurationWorkingCopy(ILaunchConfiguration config)
	{
		this.config = config;
	}

	public ILaunchConfigurationWorkingCopy getWorkingCopy()
	{
		return (ILaunchConfigurationWorkingCopy)config;
	}

	/** Sets the project, and its main application as the one to run. */
	public void populateDefaultLaunchConfiguration(IActionScriptProject project)
	{
		getWorkingCopy().setAttribute(ATTR_PROJECT, project.getProject().getName());
		setApplication(project.getMainApplication());
	}

	public void setApplication(IFile application)
	{
		getWorkingCopy().setAttribute(ATTR_APPLICATION, application.getFullPath().toString());
	}

	public IActionScriptProject getProject()
	{
		try
		{
			return FlexProjectManager.getActionScriptOrFlexProject(
					ResourcesPlugin.getWorkspace().getRoot().getProject(config.getAttribute(ATTR_PROJECT, "")));
		}
		catch (CoreException e)
		{
			return null;
		}
	}

	public IFile getApplication()
	{
		try
		{
			return ResourcesPlugin.getWorkspace().getRoot().getFile(new Path(config.getAttribute(ATTR_APPLICATION, "")));
		}
		catch (CoreException e)
		{
			return null;
		}
	}
}
