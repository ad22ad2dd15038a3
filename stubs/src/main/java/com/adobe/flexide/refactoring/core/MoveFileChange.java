// Stand-in for the host IDE's refactoring: moves (or renames) a workspace file; undone by the move back.
package com.adobe.flexide.refactoring.core;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.ltk.core.refactoring.Change;
import org.eclipse.ltk.core.refactoring.RefactoringStatus;

public class MoveFileChange extends Change
{
	private final IPath mySource, myDestination;

	/** Workspace paths of the file and of where it goes. */
	public MoveFileChange(IPath source, IPath destination)
	{
		mySource = source;
		myDestination = destination;
	}

	public IPath getSourcePath() { return mySource; }

	public String getName()
	{
		return "Move " + mySource + " to " + myDestination;
	}

	public void initializeValidationData(IProgressMonitor pm)
	{
	}

	public RefactoringStatus isValid(IProgressMonitor pm)
	{
		IFile f = ResourcesPlugin.getWorkspace().getRoot().getFile(mySource);
		return f.exists() ? new RefactoringStatus() : RefactoringStatus.createFatalErrorStatus("No file " + mySource);
	}

	public Change perform(IProgressMonitor pm) throws CoreException
	{
		IFile f = ResourcesPlugin.getWorkspace().getRoot().getFile(mySource);
		f.move(myDestination, IResource.KEEP_HISTORY, pm);
		return new MoveFileChange(myDestination, mySource);
	}

	public Object getModifiedElement()
	{
		return ResourcesPlugin.getWorkspace().getRoot().getFile(mySource);
	}
}
