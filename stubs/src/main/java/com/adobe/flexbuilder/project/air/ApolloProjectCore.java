/*
 * Stand-in for the host IDE's desktop (AIR) projects and packaging: plain and working, called
 * members only. The desktop runtime is not rebuilt; a package is a zip with the descriptor.
 */
package com.adobe.flexbuilder.project.air;

import com.adobe.flexbuilder.project.FlexProjectManager;
import com.adobe.flexbuilder.project.actionscript.IActionScriptProject;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IPath;

public class ApolloProjectCore
{
	public static IApolloProject getApolloProject(IProject project)
	{
		IActionScriptProject p = FlexProjectManager.getActionScriptOrFlexProject(project);
		return p instanceof IApolloProject ? (IApolloProject)p : null;
	}

	/** The descriptor next to an application source: Main.mxml gives Main-app.xml. */
	public static IPath getSourceApplicationXmlPath(IPath application)
	{
		IPath base = application.removeFileExtension();
		return base.removeLastSegments(1).append(base.lastSegment() + "-app.xml");
	}
}
