package com.adobe.thermo.fxpupdate;

import java.util.ArrayList;
import java.util.Collection;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;

public class UpdateUtils
{
	/**
	 * Return all of the files in a project with the give extension.
	 * 
	 * @param extension
	 *            May be null, in which case it returns all files.
	 * @param project
	 * @return
	 * @throws CoreException
	 */
	public static Collection<IFile> getFilesInProjectWithExtension(
			String extension, IProject project) throws CoreException
	{
		Collection<IFile> ret = new ArrayList<IFile>();
		addFiles(extension, project, ret);
		return ret;
	}

	public static Collection<IFile> getFilesInProject(IProject project)
			throws CoreException
	{

		return getFilesInProjectWithExtension(null, project);
	}

	/**
	 * Depth-first walk in members() order. A file matches when its extension equals the argument
	 * ignoring case, so "MXML" matches "mxml". A file with no extension matches only when
	 * extension is null. Containers are searched but never added.
	 */
	private static void addFiles(String extension, IResource res,
			Collection<IFile> collection) throws CoreException
	{
		if (res.getType() == IResource.FILE)
		{
			if ((extension == null) || extension.equalsIgnoreCase(res.getFileExtension()))
			{
				collection.add((IFile) res);
			}
		}
		if(res instanceof IContainer)
		{
			IContainer container = (IContainer)res;
			for(IResource r : container.members())
			{
				addFiles(extension, r, collection);
			}
		}
	}
}
