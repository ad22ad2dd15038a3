/*
 * Undoable operation that records an image switching between linked and embedded. A linked file
 * means redo marks it linked and undo marks it not linked; an embedded file works the other way
 * round. execute does nothing, so the change is taken as already applied when the operation is
 * registered. setLinkedSettings writes the state to the externalized asset manager's persistent
 * setting and to the current project's sharing-adapter node. Both are keyed by the file's
 * project-relative path, cut to start at "src/" when that text appears later in the path.
 */
package com.adobe.thermo.library;

import com.adobe.flexbuilder.project.actionscript.IActionScriptProject;
import com.adobe.thermo.models.UIModel;
import com.adobe.thermo.project.ProjectModelSharingAdapter;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.operations.AbstractOperation;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Status;

public class ThermoLinkedImageUndo extends AbstractOperation
{
	private IFile linkedFile;
	private IFile embeddedFile;
	
	
	public ThermoLinkedImageUndo(String label, IFile linkedFile, IFile embeddedFile)
	{
		super(label);
		this.linkedFile = linkedFile;
		this.embeddedFile = embeddedFile;
	}
	
	/*
	 *  Nothing to do on execute; redo and undo update the
	 *  project's externalized setting for the image.
	 */	
	public IStatus execute(IProgressMonitor monitor, IAdaptable info) throws ExecutionException {
		return Status.OK_STATUS;
	}

	public IStatus redo(IProgressMonitor monitor, IAdaptable info) throws ExecutionException {
		// When both files are set, only linkedFile is used, both here and in undo.
		if (linkedFile != null)
			setLinkedSettings(linkedFile, true);
		else if (embeddedFile != null)
			setLinkedSettings(embeddedFile, false);
		return Status.OK_STATUS;
	}

	public IStatus undo(IProgressMonitor monitor, IAdaptable info) throws ExecutionException {
		if (linkedFile != null)
			setLinkedSettings(linkedFile, false);
		else if (embeddedFile != null)
			setLinkedSettings(embeddedFile, true);
		return Status.OK_STATUS;
	}

	private void setLinkedSettings(IFile file, boolean isLinked) {
		if (file==null)
			return;
		IActionScriptProject project = UIModel.getInstance().getCurrentActionScriptProject();
		String projectRelativePath = file.getProjectRelativePath().toString();
		String srcPath = "src/";// TODO: get this from a constant somewhere
		
		if (projectRelativePath==null)
			return;
		
		// Cuts away anything before the first "src/", so "lib/src/img.png" becomes "src/img.png";
		// paths that already start with "src/" or lack it are kept as they are.
		if  (! projectRelativePath.startsWith(srcPath) && projectRelativePath.indexOf(srcPath) >= 0)
			projectRelativePath = 
				projectRelativePath.substring(projectRelativePath.indexOf(srcPath), projectRelativePath.length());
		
		//Save if the image is embedded or not
		ExternalizedAssetManager.getInstance().setPersistentExternalizedSetting(projectRelativePath, isLinked);
		ProjectModelSharingAdapter.getAdapter(project).setExternalizedStateOnNode(new Path(projectRelativePath), isLinked);	
		
	}

}
