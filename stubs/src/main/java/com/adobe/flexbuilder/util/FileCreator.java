// Stand-in for the host IDE's utilities: makes a workspace file with its missing folders.
package com.adobe.flexbuilder.util;

import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.jface.operation.IRunnableContext;

public class FileCreator
{
	public static class FileCreatorException extends Exception
	{
		private static final long serialVersionUID = 1L;
		public FileCreatorException(String message, Throwable cause) { super(message, cause); }
	}

	public static class FileAlreadyExistsException extends FileCreatorException
	{
		private static final long serialVersionUID = 1L;
		public FileAlreadyExistsException(String message) { super(message, null); }
	}

	private final IFile file;
	private final InputStream contents;
	private int foldersCreated;

	/** The file at a workspace path. */
	public FileCreator(IPath path, InputStream contents)
	{
		file = ResourcesPlugin.getWorkspace().getRoot().getFile(path);
		this.contents = contents;
	}

	public IFile getFile() { return file; }
	public int getNumFoldersCreated() { return foldersCreated; }

	/** Makes the file (and the folders it needs) in the runner; an existing file is replaced only when overwrite. */
	public IFile create(IRunnableContext runner, boolean overwrite) throws FileCreatorException
	{
		if (file.exists() && !overwrite)
			throw new FileAlreadyExistsException(file.getFullPath().toString());
		try
		{
			runner.run(false, false, m -> {
				try
				{
					makeFolders(file.getParent());
					if (file.exists())
						file.setContents(contents, true, true, m);
					else
						file.create(contents, true, m);
				}
				catch (CoreException e)
				{
					throw new InvocationTargetException(e);
				}
			});
		}
		catch (InvocationTargetException | InterruptedException e)
		{
			throw new FileCreatorException("Cannot create " + file.getFullPath(), e.getCause() != null ? e.getCause() : e);
		}
		return file;
	}

	private void makeFolders(IContainer c) throws CoreException
	{
		if (c instanceof IFolder && !c.exists())
		{
			makeFolders(c.getParent());
			((IFolder)c).create(true, true, null);
			foldersCreated++;
		}
	}
}
