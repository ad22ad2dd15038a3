/*
 * Stand-in for the host IDE's launching of an application (plain and working; called members only).
 * The player or browser that would show the result is not rebuilt: a launch prints and records
 * (as the launch attribute URL_ATTRIBUTE) the page it would show.
 */
package com.adobe.flexide.launching;

import com.adobe.flexbuilder.project.actionscript.IActionScriptProject;

import org.eclipse.core.resources.IFile;

public interface IFlexLaunchConfiguration
{
	IActionScriptProject getProject();

	IFile getApplication();
}
