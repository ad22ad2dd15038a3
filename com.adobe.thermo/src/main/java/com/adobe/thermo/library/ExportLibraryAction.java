/*
 * A single shared menu action that exports the current project's components and assets into a
 * library file. It re-evaluates its enabled state whenever the workspace changes. execute refuses
 * to export a project that has developer library path entries. Otherwise it asks for a save path,
 * offering the name of the first design stack frame, and passes the result to doExport. The export
 * set leaves out the main application and CSS files, and the enabled check also leaves out the
 * project's private data file.
 */
package com.adobe.thermo.library;

import com.adobe.flexbuilder.project.actionscript.IActionScriptProject;
import com.adobe.flexbuilder.util.logging.GlobalLog;
import com.adobe.flexide.exportimport.library.ComponentLibraryUtils;
import com.adobe.flexide.fcproject.FCProjectLibraryPathInfo;
import com.adobe.thermo.ThermoMessages;
import com.adobe.thermo.core.ModalDialogTracker;
import com.adobe.thermo.core.workspace.IDesignStackFrame;
import com.adobe.thermo.core.workspace.WorkspaceManager;
import com.adobe.thermo.models.ThermoProjectPrivateDataManager;
import com.adobe.thermo.models.UIModel;
import com.adobe.thermo.utils.FileUIUtils;

import java.util.HashSet;
import java.util.Set;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResourceChangeEvent;
import org.eclipse.core.resources.IResourceChangeListener;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.ui.PlatformUI;

public class ExportLibraryAction extends AbstractLibraryAction implements IResourceChangeListener
{
	private static ExportLibraryAction _instance;

	/**
	 * Registering in the constructor means the listener is added once, when getInstance first
	 * creates the instance.
	 */
	private ExportLibraryAction()
	{
		ResourcesPlugin.getWorkspace().addResourceChangeListener(this);
	}

	public static ExportLibraryAction getInstance()
	{
		if(_instance == null)
			_instance = new ExportLibraryAction();
		return _instance;
	}

	@Override
	public void execute()
	{
		try
		{
			FCProjectLibraryPathInfo libPathInfo = new FCProjectLibraryPathInfo(UIModel.getInstance().getCurrentActionScriptProject());
			// When dialogs are suppressed this check is skipped entirely, so the export goes ahead
			// even with developer library path entries.
			if(libPathInfo.hasDeveloperLibraryPathEntries() && !WorkspaceManager.getInstance().getSuppressDialogs())
			{
				MessageBox messageBox = new MessageBox(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(),
			            SWT.ICON_ERROR | SWT.OK);
				messageBox.setMessage(ThermoMessages.getString("Library.ExportCollectionLibPathError"));
				ModalDialogTracker.open(messageBox);

				return;
			}
			// The first frame of the design stack supplies the default file name offered in the
			// save dialog.
			IDesignStackFrame topFrame = (IDesignStackFrame)WorkspaceManager.getInstance().getDesignStack().getFrames().get(0); 
			
			String path = FileUIUtils.promptToSave(FileUIUtils.FileType.FXPL, ThermoMessages.getString("Library.ExportCollectionName"),topFrame.getName()); //$NON-NLS-1$
			// A null path, such as from a cancelled prompt, makes doExport do nothing.
			doExport(path);
		}
		catch (Exception e)
		{
			// Every failure, including one in the prompt, is only logged; the user sees no
			// message.
			GlobalLog.log("Error occured during export component collection", e);
		}

	}

	/**
	 * Exports the project's components and assets into a library at the given path.
	 * @param collectionPath library file path; nothing is exported if null.
	 * @throws CoreException
	 */
	public void doExport(String collectionPath) throws CoreException
	{
		if(collectionPath != null)
		{
			Set<IFile> toExport = filterFiles( collectFilesForExport() );
			ExportLibraryOperation op = new ExportLibraryOperation(toExport,collectionPath);
			runOperation(op,true);
		}
	}

	private Set<IFile> filterFiles( Set<IFile> files )
	{
		// The filter works on a copy, so the caller's set is left unchanged.
		Set<IFile> filtered = new HashSet<IFile>( files );
		filtered.remove( UIModel.getInstance().getCurrentActionScriptProject().getMainApplication() );
		Set<IFile> cssFiles = new HashSet<IFile>(); 
		for( IFile file : filtered )
		{
			// The match is case-sensitive, and a file with no extension gives null and is kept.
			if( "css".equals( file.getFileExtension() ) ) cssFiles.add( file );
		}
		// CSS files are gathered first and removed afterwards, because removing them while
		// iterating over filtered would throw ConcurrentModificationException.
		filtered.removeAll( cssFiles );
		return filtered;
	}

	@Override
	public String getCommandName()
	{
		return "com.adobe.thermo.ExportLibraryPackage"; //$NON-NLS-1$
	}

	@Override
	public boolean computeEnabled()
	{
		try
		{
			Set<IFile> projectFiles = collectFilesForExport();
			// The set is checked for emptiness both before and after filtering. A project whose
			// only files are its main application, CSS files or the private data file leaves the
			// action disabled.
			if( projectFiles.isEmpty() ) return false; // nothing to export
			projectFiles = filterFiles( projectFiles );
			// don't include the private data file
			IFile privateDataFile = ThermoProjectPrivateDataManager.getInstance().getPrivateDataFile( UIModel.getInstance().getCurrentProject() );
			projectFiles.remove( privateDataFile );
			return !projectFiles.isEmpty();
		}
		catch(CoreException e)
		{
			GlobalLog.log("Error computing enabled state of Export Library Package menu item", e); //$NON-NLS-1$
			return false;
		}
	}

	@Override
	public void resourceChanged(IResourceChangeEvent event)
	{
        // Resource change events can arrive on a non-UI thread, so updateUI is queued on the SWT
        // display thread instead of being called directly.
        Display.getDefault().asyncExec(new Runnable() {
	        public void run()
	        {
	        	updateUI();
	        }
        });
	}

	private Set<IFile> collectFilesForExport() throws CoreException
	{
		IActionScriptProject proj = UIModel.getInstance().getCurrentActionScriptProject();
		return ComponentLibraryUtils.collectComponentsAndAssets(proj.getProject());
	}

}
