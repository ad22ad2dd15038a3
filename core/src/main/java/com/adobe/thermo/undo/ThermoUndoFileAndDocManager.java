/*
 * Turns resource changes into operations in the ThermoUndoSystem history. Each public method
 * builds a list of resources, outermost first, and add wraps that list in one operation. Deletions
 * remove at execute; additions do nothing then, because the files already exist. Before deleting,
 * remove saves each file's bytes in a map owned by its operation, so restore can write them back.
 * The held map counts, per path, the operations that have removed a resource and could bring it
 * back.
 */
package com.adobe.thermo.undo;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.operations.AbstractOperation;
import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.text.IDocument;

import com.adobe.flexbuilder.designmodel.DesignModelManager;
import com.adobe.flexbuilder.mxmlmodel.MXMLModel;

/**
 * Makes file additions and deletions undo steps (or parts of the open undo transaction): undo of an
 * addition deletes the files it made, undo of a deletion writes them back. A location with a file,
 * or whose file an undo could bring back, is not available for new files.
 */
public class ThermoUndoFileAndDocManager
{
	private static final ThermoUndoFileAndDocManager INSTANCE = new ThermoUndoFileAndDocManager();
	public static ThermoUndoFileAndDocManager getInstance() { return INSTANCE; }

	/** Files (with their contents) and folders that undone or deleted steps may write back, by location. */
	private final Map<IPath, Integer> held = new LinkedHashMap<IPath, Integer>();

	/**
	 * A null file, an existing file and a path some operation could restore all make the location
	 * unavailable.
	 */
	public boolean isFileLocationAvailable(IFile file) { return file != null && !file.exists() && !held.containsKey(file.getFullPath()); }

	/** Whether edits of the document go into the undo history (it is the text of a shared document model). */
	public boolean isDocumentHookedUpForUndo(IDocument doc) { return MXMLModel.isUndoableDocument(doc); }

	public void makeFileAdditionUndoable(IFile file) { makeFileAdditionUndoable(file, 0); }

	/** The file was just made, with the numFolders innermost folders around it. */
	public void makeFileAdditionUndoable(IFile file, int numFolders)
	{
		List<IResource> made = new ArrayList<IResource>();
		IContainer c = file.getParent();
		// Walks outward and inserts each folder at the front, so the list stays outermost first;
		// the walk stops at a parent that is not a folder, such as the project. With numFolders 2,
		// src/a/b/F.mxml gives [a, b, F.mxml].
		for (int i = 0; i < numFolders && c instanceof IFolder; i++, c = c.getParent())
			made.add(0, c);
		made.add(file);
		add("Add " + file.getName(), made, false);
	}

	public void makeFolderAdditionUndoable(IFolder folder) { add("Add " + folder.getName(), List.of(folder), false); }

	public void deleteFileInUndoableWay(IFile file) { deleteFileInUndoableWay(file, false); }

	/** Deletes the file (and, when deleteEmptyFolder, its folder if nothing else is left in it). */
	public void deleteFileInUndoableWay(IFile file, boolean deleteEmptyFolder)
	{
		List<IResource> r = new ArrayList<IResource>();
		try
		{
			// The folder joins only when the file is its sole member, and it goes first so restore
			// makes it before the file.
			if (deleteEmptyFolder && file.getParent() instanceof IFolder && file.getParent().members().length == 1)
				r.add(file.getParent());
		}
		catch (CoreException e)
		{
			// the folder cannot be listed: it stays
		}
		r.add(file);
		add("Delete " + file.getName(), r, true);
	}

	public void deleteFolderInUndoableWay(IFolder folder) throws CoreException
	{
		List<IResource> all = new ArrayList<IResource>();
		List<IFile> files = new ArrayList<IFile>();
		List<IFolder> folders = new ArrayList<IFolder>();
		// Folders precede files, so restore creates the containers before writing files;
		// subfolders keep the order of the recursive listing.
		UFileAndDocUtils.getFilesAndFoldersRecursive(folder, files, folders);
		all.add(folder);
		all.addAll(folders);
		all.addAll(files);
		add("Delete " + folder.getName(), all, true);
	}

	/** An operation that removes the resources (outermost first in the list) on execute when delete, else on undo. */
	private void add(String label, List<IResource> resources, boolean delete)
	{
		// Owned by one operation and filled by remove, so each undo or redo reuses the bytes from
		// its latest removal.
		Map<IResource, byte[]> contents = new LinkedHashMap<IResource, byte[]>();
		AbstractOperation op = new AbstractOperation(label)
		{
			boolean removed;
			// removed tracks whether the resources are gone right now, so dispose knows whether a
			// hold is left to drop.
			IStatus remove() { removed = true; return ThermoUndoFileAndDocManager.this.remove(resources, contents); }
			IStatus restore() { removed = false; return ThermoUndoFileAndDocManager.this.restore(resources, contents); }
			public IStatus execute(IProgressMonitor m, IAdaptable a) { return delete ? remove() : Status.OK_STATUS; }
			public IStatus undo(IProgressMonitor m, IAdaptable a) { return delete ? restore() : remove(); }
			public IStatus redo(IProgressMonitor m, IAdaptable a) { return delete ? remove() : restore(); }
			// A disposed operation can no longer restore anything, so its paths stop blocking new
			// files; only a removed state holds them.
			public void dispose() { if (removed) release(resources); }
		};
		op.addContext(ThermoUndoSystem.getContext());
		try
		{
			// Executing through the history runs execute now and records the operation under the
			// undo context; a failure becomes an unchecked exception.
			ThermoUndoSystem.getInstance().getHistory().execute(op, null, null);
		}
		catch (ExecutionException e)
		{
			throw new IllegalStateException(e);
		}
	}

	private IStatus remove(List<IResource> resources, Map<IResource, byte[]> contents)
	{
		try
		{
			for (IResource r : resources)
			{
				// Bytes are read before any delete. A missing file saves nothing, and restore will
				// not recreate it.
				if (r instanceof IFile && r.exists())
					try (InputStream in = ((IFile)r).getContents(true))
					{
						contents.put(r, in.readAllBytes());
					}
				// Every path is held whether it exists or not, and each call adds one more.
				held.merge(r.getFullPath(), 1, Integer::sum);
			}
			// Deletes from the end of the list, innermost first, so files go before their folders.
			for (int i = resources.size() - 1; i >= 0; i--)
				if (resources.get(i).exists())
					resources.get(i).delete(true, null);
			return Status.OK_STATUS;
		}
		catch (CoreException | IOException e)
		{
			// A failure part-way returns an error status, and deletions already made stay done.
			return Status.error(e.getMessage(), e);
		}
	}

	private void release(List<IResource> resources)
	{
		for (IResource r : resources)
			held.computeIfPresent(r.getFullPath(), (k, n) -> n > 1 ? n - 1 : null);
	}

	private IStatus restore(List<IResource> resources, Map<IResource, byte[]> contents)
	{
		try
		{
			// The holds end first, because the paths are about to exist again; they stay released
			// even if creating fails.
			release(resources);
			for (IResource r : resources)
			{
				// Resources that exist are left as they are, so nothing is overwritten.
				if (r.exists())
					continue;
				// List order creates folders before the files inside them; a file with no saved
				// bytes is skipped.
				if (r instanceof IFolder)
					((IFolder)r).create(true, true, null);
				else if (r instanceof IFile && contents.get(r) != null)
					((IFile)r).create(new ByteArrayInputStream(contents.get(r)), true, null);
			}
			return Status.OK_STATUS;
		}
		catch (CoreException e)
		{
			return Status.error(e.getMessage(), e);
		}
	}
}
