/*
 * Stand-in for the host IDE's project files (.fxp, .fxpl): plain and working, called members only.
 * An .fxp is a zip of a project's files; its .fxpProperties entry (a properties file) says which
 * format and tool made it.
 */
package com.adobe.flexbuilder.project.fxp;

import org.eclipse.core.resources.IProject;

/** What the program adds to the project files it writes: their properties. */
public interface IFXPHelper
{
	FXPProperties getProperties(IProject project);
}
