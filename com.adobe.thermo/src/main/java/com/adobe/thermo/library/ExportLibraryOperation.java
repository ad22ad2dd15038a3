/*
 * Exports a set of workspace files as a library package written to a target file. run checks
 * preconditions, then performExport creates a temporary library project named after the target. It
 * copies or links each file into that project, lists the classes of MXML files as included
 * classes, then builds and writes an FXP. Once the temporary project exists, it is deleted
 * afterwards whatever the outcome. Failures are recorded in _error rather than thrown, so callers
 * read getError and getOutputProject after run returns.
 */
package com.adobe.thermo.library;

import com.adobe.flexbuilder.codemodel.common.CMFactory;
import com.adobe.flexbuilder.project.IFlexLibraryProject;
import com.adobe.flexbuilder.project.IMutableFlexLibraryProjectSettings;
import com.adobe.flexbuilder.project.actionscript.IActionScriptProject;
import com.adobe.flexbuilder.project.fxp.FXP;
import com.adobe.flexbuilder.util.logging.GlobalLog;
import com.adobe.flexide.exportimport.library.AbstractLibraryOperation;
import com.adobe.flexide.exportimport.library.ComponentLibraryUtils;
import com.adobe.flexide.fcproject.FCProjectCreator;
import com.adobe.thermo.ThermoMessages;
import com.adobe.thermo.core.fxp.FXPCommands;
import com.adobe.thermo.core.workspace.WorkspaceManager;
import com.adobe.thermo.utils.CodeModelUtils;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.IWorkspaceRunnable;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.ISchedulingRule;
import org.eclipse.ltk.core.refactoring.PerformChangeOperation;
import org.eclipse.ltk.core.refactoring.TextFileChange;
import org.eclipse.swt.widgets.Display;
import org.eclipse.text.edits.MultiTextEdit;
import org.eclipse.text.edits.TextEdit;

/**
 * Export a component collection project.
 * 
 */
public class ExportLibraryOperation extends AbstractLibraryOperation
{
	private static final String NAME = ThermoMessages.getString("Library.ExportCollectionName"); //$NON-NLS-1$
	
	/**
	 * Progress weights; initMonitor sums them, e.g. three files give 20 + 40 + 5 + 3 * 5 = 80
	 * units.
	 */
	private static final int PER_FILE_WORK_UNITS = 5;
	private static final int CREATE_PROJECT_WORK_UNITS = 20;
	private static final int DELETE_PROJECT_WORK_UNITS = 5;
	private static final int CREATE_FXP_WORK_UNITS = 40;
	/**
	 * Held by reference, and performExport adds required files to it, so the caller's set must be
	 * mutable.
	 */
	private Set<IFile> 	_filesToExport;
	private String 		_targetFile;
	/**
	 * Stays null unless a step fails; the first failing step's message is kept and the export
	 * stops there.
	 */
	private String		_error;
	/**
	 * Remains null if the export fails before the FXP is constructed.
	 */
	private FXP		outFXPL = null;
	
	public ExportLibraryOperation(Set<IFile> toExport, String targetFile)
	{
		_filesToExport = toExport;
		_targetFile = targetFile;
	}
	
	/**
	 * Returns normally even on failure; success is indicated only by getError returning null.
	 */
	public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException
	{
		assert !_filesToExport.isEmpty();
		 
		IStatus preStatus = checkPreconditions(monitor);
		if (!preStatus.isOK())
		{
			_error = preStatus.getMessage();
			return;
		}
		
		performExport(monitor);		
	}
	
	@Override
	public String getError()
	{
		return _error;
	}
	
	public FXP getOutputProject()
	{
		return outFXPL;
	}
	
	private void performExport(IProgressMonitor monitor)
	{
		final IWorkspace ws = ResourcesPlugin.getWorkspace();
		// For a target such as "/out/lib.fxpl" on a '/' separator system this yields "lib_tmp".
		final String destProjName = generateProjectName(_targetFile);
		final IPath destProjLoc = generateProjectLocation(destProjName);
		final IProject destProjFile = ws.getRoot().getProject(destProjName);
		assert !destProjFile.exists();
		
		ISchedulingRule rule;
		// The whole workspace root is locked because the runnable creates and deletes a project.
		rule = ws.getRoot();
		
		IWorkspaceRunnable op = new IWorkspaceRunnable()
		{
			@Override
			public void run(IProgressMonitor monitor) throws CoreException 
			{
				initMonitor(monitor);
				
				// save all dirty projects
                Display.getDefault().syncExec(new Runnable()
				{
					public void run()
					{
						WorkspaceManager.getInstance().saveForBuild();
					}
				});				
                
                //create the export project						
				IFlexLibraryProject tempProject = null;
				try 
				{
					// On failure it returns before the try block, so no temporary project deletion
					// is attempted.
					tempProject = FCProjectCreator.createLibraryProjectForExport(destProjName, destProjLoc);
				} 
				catch (FCProjectCreator.CreateProjectException e) 
				{
					_error = e.getLocalizedMessage();
					return;
				}
				assert tempProject != null;
                monitor.worked(CREATE_PROJECT_WORK_UNITS);
                
				try
				{
					_filesToExport.addAll(getRequiredFiles());
					
					List<String> classQNames = new ArrayList<String>();
					
					for (IFile toExport : _filesToExport)
					{
						//create output directories as necessary
						IContainer mainSrc = tempProject.getSourceContainers()[0];
						IStatus status = ComponentLibraryUtils.createParentDirectories(toExport, mainSrc, new NullProgressMonitor(), new ArrayList<>());
						if (!status.isOK())
						{
							_error = status.getMessage();
							return;
						}
						
						//copy and update 
						IStatus status1;
						status1 = copyResource(toExport, tempProject.getProject(), new NullProgressMonitor());
						if (!status1.isOK())
						{
							_error = status1.getMessage();
							return;
						}
						
						monitor.worked(PER_FILE_WORK_UNITS);
						
						// Only MXML files contribute include-class names; other files are copied
						// but not listed.
						if (toExport.getFileExtension().equalsIgnoreCase("mxml")) //$NON-NLS-1$
						{
							synchronized(CMFactory.getLockObject())
							{
								// The code model is read while holding its shared lock.
								classQNames.add(CodeModelUtils.getCodeModelClassForFile(toExport).getQualifiedName());
							}
						}
					}
					
					assert fileCount(tempProject) == _filesToExport.size();
					//set up names of classes to be included
					IMutableFlexLibraryProjectSettings settings = tempProject.getFlexLibraryProjectSettingsClone();
					
					// The settings are a clone, so they only take effect once passed back through
					// setProjectDescription.
					settings.setIncludeClasses(classQNames.toArray(new String[0]));
					tempProject.setProjectDescription(settings, new NullProgressMonitor());
					//compile FXP
					outFXPL = new FXP(tempProject, _targetFile, FXPCommands.getInstance().getFXPHelper());
					outFXPL.buildFXP(new NullProgressMonitor());
					//write out FXP
					outFXPL.writeFXP(new NullProgressMonitor());
					monitor.worked(CREATE_FXP_WORK_UNITS);
					assert outFXPL.getFile().exists(); 
				}
				catch (Exception e)
				{
					GlobalLog.log("Error occured exporting component collection", e); //$NON-NLS-1$
					_error = e.getLocalizedMessage();
				}
				finally
				{
					// The finally block also runs after the early returns inside the try block, so
					// the temporary project is removed after a partial copy too.
					if (outFXPL != null && outFXPL.needsCleaning())
					{
						outFXPL.cleanUp();
					}
						
					//delete temp project
					try{
						// Force is true so the delete proceeds even if resources are out of sync
						// with the file system.
						tempProject.getProject().delete(true, new NullProgressMonitor());
					} catch (CoreException e) 
					{
						GlobalLog.log("Error cleaning up after export component collection", e); //$NON-NLS-1$
					}
				}
				
				monitor.done();
			}
		};
		
		try {
			// AVOID_UPDATE defers resource change notifications until the runnable ends; a
			// CoreException here is only logged, not stored in _error.
			ws.run(op, rule, IWorkspace.AVOID_UPDATE, monitor);
		} catch (CoreException e) {
			GlobalLog.log("Error exporting component collection", e); //$NON-NLS-1$
		}
	}
	
	private void initMonitor(IProgressMonitor monitor)
	{
		int workUnits = CREATE_PROJECT_WORK_UNITS + CREATE_FXP_WORK_UNITS +
						DELETE_PROJECT_WORK_UNITS + (_filesToExport.size() * PER_FILE_WORK_UNITS);
		monitor.beginTask(NAME, workUnits);
	}
	
	private IStatus checkPreconditions(IProgressMonitor monitor)
	{
		return Status.OK_STATUS;
	}
	
	/**
	 * The extension and directories are stripped and "_tmp" appended only when the path contains a
	 * separator; otherwise the string is returned unchanged, extension included.
	 */
	private String generateProjectName(String collectionFile)
	{
		String fileName = collectionFile;
		int dotIndex = fileName.lastIndexOf('.');
		if (dotIndex == -1)
			dotIndex = fileName.length();
        
		int slashIndex = fileName.lastIndexOf(File.separator);
		if (slashIndex >= 0)
			fileName = fileName.substring(slashIndex + 1, dotIndex) + "_tmp"; //$NON-NLS-1$
        
		return fileName;
	}
	
	private IPath generateProjectLocation(String projectName)
	{
		// Builds a path of "/" plus the name, e.g. "/lib_tmp".
		return new Path("" + '/' + projectName);  //$NON-NLS-1$
	}
	
	/**
	 * Collects edits from every export participant; with none, the destination is a link to the
	 * original file's location, otherwise the file is copied and all edits applied to the copy.
	 */
	private IStatus copyResource(IFile toCopy, IProject dest, IProgressMonitor monitor) throws Exception
	{
		assert toCopy.exists();
		assert dest.exists();
		IPath srcRelPath = toCopy.getProjectRelativePath();
		IFile destFile = dest.getFile(srcRelPath);
		assert !destFile.exists();
		
		List<TextEdit> editsToMake = new ArrayList<TextEdit>();
		
		//get any edits to make before copying
		List<IImportExportLibraryParticipant> parts = ImportExportLibraryManager.getInstance().getParticipants();
		for (IImportExportLibraryParticipant p : parts)
		{
			TextEdit e = p.onExport(toCopy);
			// Edits with no children change nothing, so they are skipped and cannot force a copy.
			if (e != null && e.hasChildren())
				editsToMake.add(e);
		}
		
		//do the copy (links if no edits are required)
		if (editsToMake.isEmpty())
		{
			destFile.createLink(toCopy.getLocation(), 0, monitor);
		}
		else
		{
			toCopy.copy(destFile.getFullPath(), false, monitor);
			assert destFile.exists();
			
			//create a tree of the edits to be applied
			MultiTextEdit compEdit = new MultiTextEdit();
			// Children of a MultiTextEdit must not overlap, so participants' edits on the same
			// region make this throw and fail the export.
			compEdit.addChildren(editsToMake.toArray(new TextEdit[0]));
			
			//create the text change and supply the edits
			TextFileChange change = new TextFileChange(NAME, destFile);
			change.setEdit(compEdit);
			// Validation data must be initialized before the change is performed so the file's
			// state can be checked.
			change.initializeValidationData(monitor);
			PerformChangeOperation op = new PerformChangeOperation(change);
			op.run(monitor);
		}
		
		return Status.OK_STATUS;
	}
	
	private Set<IFile> getRequiredFiles()
	{
		Set<IFile> files = new HashSet<IFile>();
				
		return files;
	}
	
	private int fileCount(IActionScriptProject proj) throws CoreException
	{
		int count = 0;
		
		// Counts the components and assets found in the project.
		count = ComponentLibraryUtils.collectComponentsAndAssets(proj.getProject()).size();
		return count;
	}
	
}
