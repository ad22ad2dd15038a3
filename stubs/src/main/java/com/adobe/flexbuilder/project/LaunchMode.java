/*
 * Stand-in for the host IDE's project model (plain and working; called members only).
 */
package com.adobe.flexbuilder.project;

import org.eclipse.core.runtime.IPath;

public enum LaunchMode
{
	RUN;

	/** The SWF an application source compiles to: Main.mxml gives Main.swf. */
	public IPath toSWFLaunchPath(IPath application)
	{
		return application.removeFileExtension().addFileExtension("swf");
	}
}
