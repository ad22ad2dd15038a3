/*
 * Stand-in for the host IDE's project files (.fxp, .fxpl): plain and working, called members only.
 * An .fxp is a zip of a project's files; its .fxpProperties entry (a properties file) says which
 * format and tool made it.
 */
package com.adobe.flexbuilder.project.fxp;

import com.adobe.flexbuilder.project.actionscript.IActionScriptProject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IncrementalProjectBuilder;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;

/** Writes a project to a project file: build it, then zip its sources with the helper's properties. */
public class FXP
{
	private final IActionScriptProject project;
	private final File target;
	private final IFXPHelper helper;
	private File temp;

	public FXP(IActionScriptProject project, File target, IFXPHelper helper)
	{
		this.project = project;
		this.target = target;
		this.helper = helper;
	}

	/** target: the path of the file to write. */
	public FXP(IActionScriptProject project, String target, IFXPHelper helper)
	{
		this(project, new File(target), helper);
	}

	/** Builds the project; a source with errors stops the export. */
	public void buildFXP(IProgressMonitor monitor) throws CoreException, FXPException
	{
		project.getProject().build(IncrementalProjectBuilder.FULL_BUILD, monitor);
		if (project.getProject().findMaxProblemSeverity(IMarker.PROBLEM, true, IResource.DEPTH_INFINITE) == IMarker.SEVERITY_ERROR)
			throw new FXPException("The project " + project.getProject().getName() + " has errors", null);
	}

	public void writeFXP(IProgressMonitor monitor) throws CoreException, IOException
	{
		temp = File.createTempFile("fxp", ".tmp", target.getAbsoluteFile().getParentFile());
		IContainer output = project.getOutputContainer();
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(temp)))
		{
			zip.putNextEntry(new ZipEntry(FXPProperties.FILE_NAME));
			FXPProperties props = helper.getProperties(project.getProject());
			props.set("projectName", project.getProject().getName());
			props.write(zip);
			List<IFile> files = new ArrayList<IFile>();
			project.getProject().accept(r -> {
				if (r instanceof IFile)
					files.add((IFile)r);
				return !r.equals(output);
			});
			for (IFile file : files)
			{
				if (file.getName().equals(FXPProperties.FILE_NAME))
					continue;
				zip.putNextEntry(new ZipEntry(file.getProjectRelativePath().toString()));
				Files.copy(file.getLocation().toFile().toPath(), zip);
			}
		}
		Files.move(temp.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
		temp = null;
	}

	public File getFile()
	{
		return target;
	}

	public boolean needsCleaning()
	{
		return temp != null && temp.exists();
	}

	public void cleanUp()
	{
		temp.delete();
	}
}
