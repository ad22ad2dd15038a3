/*
 * Mirrors the png, jpg, jpeg and gif files of an ActionScript project's source folders, in any
 * letter case, into an output container. copyAllImages starts one walk per source folder, and
 * copyImages recurses through its subfolders. makeFolders creates a copy's missing parent folders
 * before the file is written.
 */
package com.adobe.thermo.utils;

import java.util.Arrays;
import java.util.List;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;

import com.adobe.flexbuilder.project.actionscript.IActionScriptProject;

public class ThermoProjectUtils
{
	private static final List<String> IMAGE_EXTENSIONS = Arrays.asList("png", "jpg", "jpeg", "gif");

	private ThermoProjectUtils()
	{
	}

	/**
	 * Copies every image of the project's source folders into the output folder at the same
	 * relative path, so that linked (not embedded) images load beside the SWF. Copies that are
	 * as new as their image are left alone.
	 */
	public static void copyAllImages(IActionScriptProject project, IContainer output) throws CoreException
	{
		for (IContainer source : project.getSourceContainers())
			copyImages(source, source, output);
	}

	private static void copyImages(IContainer source, IContainer folder, IContainer output) throws CoreException
	{
		for (IResource member : folder.members())
		{
			// Skipping the output container keeps a source folder that holds it from copying its
			// own copies again.
			if (member.equals(output))
				continue;
			if (member instanceof IContainer)
				copyImages(source, (IContainer)member, output);
			else if (member.getFileExtension() != null && IMAGE_EXTENSIONS.contains(member.getFileExtension().toLowerCase()))
			{
				// For example, /P/src/assets/a.png under source /P/src gives assets/a.png, which
				// is written as assets/a.png inside output.
				IPath relative = member.getFullPath().makeRelativeTo(source.getFullPath());
				IFile target = output.getFile(relative);
				if (target.exists() && target.getLocalTimeStamp() >= member.getLocalTimeStamp())
					continue;
				makeFolders(target.getParent());
				if (target.exists())
					target.setContents(((IFile)member).getContents(), true, false, null);
				else
					target.create(((IFile)member).getContents(), true, null);
				// Marks the copy as an Eclipse derived resource, the flag for generated files.
				target.setDerived(true, null);
			}
		}
	}

	private static void makeFolders(IContainer container) throws CoreException
	{
		// Recursion stops at an existing folder or at a container that is not a folder, such as
		// the project, so parents are created first.
		if (container instanceof IFolder && !container.exists())
		{
			makeFolders(container.getParent());
			((IFolder)container).create(true, true, null);
		}
	}
}
