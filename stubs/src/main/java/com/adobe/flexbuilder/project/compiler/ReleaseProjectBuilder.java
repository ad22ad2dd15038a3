/*
 * Stand-in for the host IDE's release build (the compiler is not rebuilt): the same source check and
 * output as the project build, written to the export folder. Plain and working; called members only.
 */
package com.adobe.flexbuilder.project.compiler;

import com.adobe.flexbuilder.project.actionscript.IActionScriptProject;
import com.adobe.flexbuilder.project.compiler.internal.FlexCompiler;
import com.adobe.flexbuilder.project.compiler.internal.ReleaseProblemStatus;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.Path;

/** Builds the release of a project's applications into a folder of the project, or one elsewhere seen in it as bin-release. */
public class ReleaseProjectBuilder
{
	private final IActionScriptProject project;
	private IContainer output;

	public ReleaseProjectBuilder(IActionScriptProject project)
	{
		this.project = project;
	}

	public IStatus doReleaseBuild(IFile[] applications, String locale, IPath outputFolder, IProgressMonitor monitor) throws CoreException
	{
		MultiStatus result = new MultiStatus(FlexCompiler.SOURCE_ID, 0, "Release build", null);
		// a relative output folder is the project's own; another place is linked as bin-release
		IFolder folder = project.getProject().getFolder(outputFolder.isAbsolute() ? new Path("bin-release") : outputFolder);
		if (folder.exists())
			folder.delete(true, monitor);
		if (!outputFolder.isAbsolute())
			folder.create(true, true, monitor);
		else
		{
			outputFolder.toFile().mkdirs();
			folder.createLink(outputFolder, IResource.NONE, monitor);
		}
		output = folder;
		// with errors in the sources the output folder is there, empty, and the errors are the result
		if (!FlexCompiler.checkSources(project, monitor))
		{
			for (IMarker marker : project.getProject().findMarkers(IMarker.PROBLEM, true, IResource.DEPTH_INFINITE))
				if (FlexCompiler.SOURCE_ID.equals(marker.getAttribute(IMarker.SOURCE_ID, null)))
					result.add(new ReleaseProblemStatus(marker));
			return result;
		}
		FlexCompiler.writeOutput(project, applications, output, monitor);
		return result;
	}

	public IContainer getOutputContainer()
	{
		return output;
	}
}
