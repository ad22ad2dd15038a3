// Stand-in for the host IDE's library path info of the design tool: whether a developer added
// libraries (SWCs) to a project.
package com.adobe.flexide.fcproject;

import com.adobe.flexbuilder.project.actionscript.IActionScriptProject;
import com.adobe.flexbuilder.project.internal.FlexProjectSettings;

import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;

public class FCProjectLibraryPathInfo
{
	private final IActionScriptProject myProject;

	public FCProjectLibraryPathInfo(IActionScriptProject project)
	{
		myProject = project;
	}

	/** Library path entries besides the SDK's and the empty default libs folder: other entries, or SWCs in libs. */
	public boolean hasDeveloperLibraryPathEntries()
	{
		Object settings = myProject.getProjectSettingsClone();
		String path = settings instanceof FlexProjectSettings ? ((FlexProjectSettings)settings).get("libraryPath", "libs") : "libs";
		for (String entry : path.trim().split("\\s+"))
		{
			if (entry.isEmpty() || entry.startsWith("${PROJECT_FRAMEWORKS}"))
				continue;
			if (!entry.equals("libs"))
				return true;
			IFolder libs = myProject.getProject().getFolder("libs");
			try
			{
				if (libs.exists())
					for (IResource r : libs.members())
						if ("swc".equalsIgnoreCase(r.getFileExtension()))
							return true;
			}
			catch (CoreException e)
			{
				return true;
			}
		}
		return false;
	}
}
