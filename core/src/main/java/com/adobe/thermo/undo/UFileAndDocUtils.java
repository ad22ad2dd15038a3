/*
 * Collects the files and folders below a workspace container, depth first, into lists the caller
 * provides.
 */
package com.adobe.thermo.undo;

import java.util.List;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;

/** File helpers of the undo system. */
public class UFileAndDocUtils
{
	/** Adds every file and folder below container to the lists; folders come before their contents. */
	public static void getFilesAndFoldersRecursive(IContainer container, List<IFile> files, List<IFolder> folders) throws CoreException
	{
		// Only direct members are listed at each level; other resource kinds are skipped, and the
		// lists are appended to, never cleared.
		for (IResource r : container.members())
			if (r instanceof IFile)
				files.add((IFile)r);
			else if (r instanceof IFolder)
			{
				folders.add((IFolder)r);
				getFilesAndFoldersRecursive((IFolder)r, files, folders);
			}
	}
}
