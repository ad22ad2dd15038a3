// Stand-in for the host IDE's library import: unpacks a library file (.fxpl) into a temporary
// project, checks it, renames what clashes with the destination, copies its components and assets
// into the destination's source folder and removes the temporary project. Subclasses take part
// through the protected steps.
package com.adobe.flexide.exportimport.library;

import com.adobe.flexbuilder.project.actionscript.IActionScriptProject;
import com.adobe.flexbuilder.project.fxp.FXPException;
import com.adobe.flexbuilder.project.fxp.FXPUtility;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipFile;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.ltk.core.refactoring.PerformRefactoringOperation;

public class ImportLibraryOperation extends AbstractLibraryOperation
{
	/** Whether the unpacked project can be imported, and why not. */
	public static class ProjectValidateResult
	{
		public boolean valid = true;
		public String message;
	}

	/** The name of the operation, the label of its undo step. */
	public static final String NAME = "Import Library";

	protected final String _libraryFile;
	protected final IContainer _destination;

	/** libraryFile: the library file's path; destination: the folder or project whose source folder receives the files. */
	public ImportLibraryOperation(String libraryFile, IContainer destination)
	{
		_libraryFile = libraryFile;
		_destination = destination;
	}

	public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException
	{
		IProgressMonitor m = monitor != null ? monitor : new NullProgressMonitor();
		beginningImport();
		IActionScriptProject expanded = null;
		try
		{
			String fxpError = isValidFXP(_libraryFile);
			if (fxpError != null)
			{
				if (!"userCancelled".equals(fxpError))
					_error = fxpError;
				return;
			}
			expanded = FXPUtility.expandFXP(new File(_libraryFile));
			ProjectValidateResult r = isValidProject(expanded, m);
			if (!r.valid)
			{
				if (_error == null)
					_error = r.message != null ? r.message : "The library cannot be imported";
				return;
			}
			preprocessExpandedProject(expanded);
			if (_error == null)
				importLibrary(_destination, expanded, m);
		}
		catch (FXPException | IOException | CoreException e)
		{
			_error = e.getLocalizedMessage();
		}
		finally
		{
			endingImport(expanded, m);
		}
	}

	protected void beginningImport()
	{
	}

	/** Removes the unpacked project with its files. */
	protected void endingImport(IActionScriptProject expandedProject, IProgressMonitor monitor)
	{
		if (expandedProject != null)
			try
			{
				expandedProject.getProject().delete(true, true, monitor);
			}
			catch (CoreException e)
			{
				com.adobe.flexbuilder.util.logging.GlobalLog.log(e);
			}
	}

	/** Null when the file is a readable library archive, else the reason. */
	protected String isValidFXP(String fxpPath)
	{
		File f = new File(fxpPath);
		if (!f.isFile())
			return "No library file " + fxpPath;
		try (ZipFile zip = new ZipFile(f))
		{
			return zip.size() > 0 ? null : "The library file is empty";
		}
		catch (IOException e)
		{
			return "Not a library file: " + fxpPath;
		}
	}

	protected ProjectValidateResult isValidProject(IActionScriptProject proj, IProgressMonitor monitor)
	{
		ProjectValidateResult r = new ProjectValidateResult();
		if (proj == null || proj.getSourceContainers().length == 0 || !proj.getSourceContainers()[0].exists())
		{
			r.valid = false;
			r.message = "The library has no source folder";
		}
		return r;
	}

	protected void preprocessExpandedProject(IActionScriptProject expandedProj)
	{
	}

	/** Copies the library's components and assets into the destination. */
	protected void importLibrary(IContainer destination, IActionScriptProject src, IProgressMonitor monitor) throws CoreException
	{
		for (IFile file : ComponentLibraryUtils.collectComponentsAndAssets(src.getProject()))
			moveFile(file, destination);
	}

	/** Copies the file to the same source-relative place below dest and registers the copy. */
	protected IFile moveFile(IFile file, IContainer dest) throws CoreException
	{
		List<IFolder> created = new ArrayList<IFolder>();
		IStatus s = createParentDirectories(file, dest, new NullProgressMonitor(), created);
		if (!s.isOK())
			throw new CoreException(s);
		for (IFolder f : created)
			registerNewResource(f);
		IFile target = dest.getFile(ComponentLibraryUtils.getSourceRelativePath(file.getParent()).append(file.getName()));
		if (!canCreateFile(target, false))
			throw new CoreException(new org.eclipse.core.runtime.Status(IStatus.ERROR, "com.adobe.thermo.stubs", "Cannot create " + target.getFullPath()));
		file.copy(target.getFullPath(), true, null);
		registerNewResource(target);
		return target;
	}

	/** A file may be made where none is. */
	protected boolean canCreateFile(IFile file, boolean doConflictCheck)
	{
		return !file.exists();
	}

	protected void registerNewResource(IResource resource)
	{
	}

	protected IStatus createParentDirectories(IFile toCopy, IContainer dest, IProgressMonitor monitor, List<IFolder> createdFolders) throws CoreException
	{
		return ComponentLibraryUtils.createParentDirectories(toCopy, dest, monitor, createdFolders);
	}

	/** The source-relative paths of the library's files that exist below the destination already. */
	protected Set<IPath> getConflictingFiles(IContainer destination, IActionScriptProject src)
	{
		Set<IPath> result = new LinkedHashSet<IPath>();
		for (IFile f : ComponentLibraryUtils.collectComponentsAndAssets(src.getProject()))
		{
			IPath rel = ComponentLibraryUtils.getSourceRelativePath(f.getParent()).append(f.getName());
			if (destination.getFile(rel).exists())
				result.add(rel);
		}
		return result;
	}

	/** The paths of all files below the container, relative to it. */
	protected Set<IPath> getProjectRelativeFileNames(IContainer container) throws CoreException
	{
		Set<IPath> result = new HashSet<IPath>();
		if (container.exists())
			container.accept(r -> {
				if (r.getType() == IResource.FILE)
					result.add(r.getFullPath().makeRelativeTo(container.getFullPath()));
				return true;
			});
		return result;
	}

	/**
	 * Renames each clashing file of the library (numbered names free in both projects), its
	 * references too: old to new source-relative paths; null when a rename fails.
	 */
	protected Map<IPath, IPath> resolveConflicts(IProject destProject, IProject srcProject, Set<IPath> destPaths, Set<IPath> srcPaths, Set<IPath> conflicts)
	{
		Map<IPath, IPath> changes = new HashMap<IPath, IPath>();
		Set<IPath> taken = new HashSet<IPath>(destPaths);
		taken.addAll(srcPaths);
		for (IPath rel : conflicts)
		{
			IFile file = srcProject.getFolder(ComponentLibraryUtils.SRC).getFile(rel);
			IPath next = rel;
			do
				next = ComponentLibraryUtils.nextName(next);
			while (taken.contains(next) || taken.contains(new org.eclipse.core.runtime.Path(ComponentLibraryUtils.SRC).append(next))
				|| _destination.getFile(next).exists());
			taken.add(next);
			try
			{
				if (AssetReferenceSearch.CODE_EXTENSIONS.contains(String.valueOf(file.getFileExtension()).toLowerCase()))
					new ComponentRenameOperation(file, next.removeFileExtension().lastSegment()).run(new NullProgressMonitor());
				else
				{
					AssetRenameRefactoring r = new AssetRenameRefactoring();
					r.setSource(new AssetDescriptor(file.getFullPath(), true));
					r.setDestination(new AssetDescriptor(file.getFullPath().removeLastSegments(1).append(next.lastSegment()), true));
					PerformRefactoringOperation op = new PerformRefactoringOperation(r, org.eclipse.ltk.core.refactoring.CheckConditionsOperation.ALL_CONDITIONS);
					op.run(new NullProgressMonitor());
					if (!op.getConditionStatus().isOK())
						return null;
				}
			}
			catch (CoreException | InvocationTargetException | InterruptedException e)
			{
				return null;
			}
			changes.put(rel, next);
		}
		return changes;
	}
}
