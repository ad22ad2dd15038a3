package com.adobe.thermo.componentlibrary;

import com.adobe.flexbuilder.codemodel.common.CMFactory;
import com.adobe.flexbuilder.codemodel.definitions.IClass;
import com.adobe.flexbuilder.codemodel.indices.IClassNameIndex;
import com.adobe.flexbuilder.mxmlmodel.IMXMLModel;
import com.adobe.flexbuilder.mxmlmodel.ModelCompare;
import com.adobe.flexbuilder.project.actionscript.ActionScriptCore;
import com.adobe.flexbuilder.project.actionscript.IActionScriptProject;
import com.adobe.flexbuilder.util.GraphUtil;
import com.adobe.flexbuilder.util.logging.GlobalLog;
import com.adobe.thermo.core.workspace.ComponentLibraryManager;
import com.adobe.thermo.core.workspace.IComponentLibrary;
import com.adobe.thermo.core.workspace.ILibraryComponent;
import com.adobe.thermo.core.workspace.WorkspaceManager;
import com.adobe.thermo.library.ExportLibraryOperation;
import com.adobe.thermo.library.ThermoImportLibraryOperation;
import com.adobe.thermo.modelmanipulation.ProjectClassReferenceGraph;
import com.adobe.thermo.models.UIModel;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IWorkspaceRunnable;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.operation.IRunnableWithProgress;

/**
 * The CopyComponentOperation is currently the defacto controller for copying a component into
 * the user's source folder.  This is what actually carries out copying referenced files, assets, and component files.
 */

public class CopyComponentOperation implements IRunnableWithProgress {
	
	private static final String UNIQUE_SRC_DIR_FXPL = "fx_temp_src_dir_987654321_3.fxpl";
	protected static final String PROJECT_NOT_FOUND = null;
	protected static final String FILE_NOT_FOUND = null;
	protected static final String COPY_OPERATION_FAILED = null;
	private CommonLibraryComponent componentToCopy = null;
	private IComponentLibrary library = null;
	private Map<IPath, IPath> changes = new HashMap<IPath, IPath>();
	private IStatus status = null;
	
	public CopyComponentOperation(ILibraryComponent componentToCopy) {
		// Only CommonLibraryComponent instances are accepted; any other ILibraryComponent, such as
		// FPOComponent, fails this cast with a ClassCastException.
		this.componentToCopy = (CommonLibraryComponent)componentToCopy;
		this.library = componentToCopy.getLibrary();
	}
	
	/**
	 * Runs the operation required for copying component definitions into the user's project
	 */
	@Override
	public void run(IProgressMonitor monitor)
			throws InvocationTargetException, InterruptedException {
		assert this.componentToCopy != null;
		
		// A failed precondition returns without setting status.
		IStatus preStatus = checkPreconditions(monitor);
		if(!preStatus.isOK())
			return;
		
		performCopyComponentOperation(monitor);
	}

	/**
	 * Checks whether the copy produced any changed component paths.
	 * Should not be called until the copy component operation has been run.
	 * @return true if the import reported changes
	 */
	
	public boolean didComponentChange() {
		return !this.changes.isEmpty();
	}
	
	/**
	 * Returns the path the import gave to the component's relative path, or null if the import did
	 * not report that path.
	 */
	public IPath getChangedComponentPath() {
		assert didComponentChange();
		
		IPath newPath = this.changes.get(this.componentToCopy.getRelativeComponentPath());
		
		return newPath;
	}
	
	public IStatus getStatus() {
		return this.status;
	}
	
	private IStatus performCopyComponentOperation(IProgressMonitor monitor)
	{
		
		IWorkspaceRunnable op = new IWorkspaceRunnable() {
			public void run(IProgressMonitor monitor) throws CoreException {
				IProject foundProject = null;
					
				// Get the project handle from the workspace
				foundProject = ResourcesPlugin.getWorkspace().getRoot().getProject(library.getName());
					
					if(foundProject != null && foundProject.exists()) {
				
					if(!foundProject.isOpen()) foundProject.open(monitor);
					
					MXMLComponentReferenceFinder finder = new MXMLComponentReferenceFinder();
					
					IFile fileToCopy = foundProject.getFile(componentToCopy.getRelativeComponentPath());
					
					if(fileToCopy != null && fileToCopy.exists()) {
					
						IActionScriptProject curProj = ActionScriptCore.getProject(UIModel.getInstance().getCurrentProject());
						
						ArrayList<IFile> assetsToCopy = new ArrayList<IFile>();							 
							
						ArrayList<IFile> referencedFiles;						
						// The code model registration, the reference walk and the class-name
						// lookup all run under the CMFactory lock, which
						// doesCurrentProjectContainDefinition asserts is held. Export and import
						// below run after the lock is released.
						synchronized (CMFactory.getLockObject()) {
							
							// The library project is registered before its reference graph is
							// walked below.
							if(!CMFactory.getRegistrar().isProjectRegistered(foundProject)) {
								CMFactory.getRegistrar().registerProject(foundProject, null);
							}
							
							// A null list means the references were never computed. Once they are
							// stored as locations, later copies of this component reuse them
							// instead of walking the graph again. Resolving them back skips any
							// that no longer exist.
							if(componentToCopy.getReferencedComponentFiles() == null){
								finder.getReferencedFiles(fileToCopy);
								Set<IFile> referencedFileSet = finder.referencedNodes;
								referencedFiles = new ArrayList<IFile>(referencedFileSet);
								
								//Setting the referencedComponentFiles here prevents ref finder from having to rerun this operation
								componentToCopy.setReferencedComponentFiles(resolveIFilesToIPaths(referencedFiles));
							}
							else{
								//If referencedComponentFiles is alreay set, resolve them to IFiles
								referencedFiles = resolveIPathsToIFiles(componentToCopy.getReferencedComponentFiles());
							}
						
							
							// If an equivalent class already exists in the user's project, nothing
							// is exported. The changes map stays empty, so didComponentChange()
							// reports false.
							if(doesCurrentProjectContainDefinition(curProj, foundProject, referencedFiles)) { //Did we find the class definition in the project?
							
								//if so, we don't need to do anything else
								return;
							}
							else {
								//Assets are already in the component object..only need to seek assets from
								//referenced files that lie along this relationship path
								assetsToCopy.addAll(resolveIPathsToIFiles(componentToCopy.getReferencedAssetFiles()));
								// These are library assets whose asset-map entries list one of the
								// referenced files, possibly reported more than once.
								ArrayList<IFile> otherFoundAssets = resolveIPathsToIFiles(getReferencedFileAssets(referencedFiles, componentToCopy.getLibrary()));
								
								//Attempt to deal with duplicate entries
								for(IFile file : otherFoundAssets) {
									if(!assetsToCopy.contains(file))
										assetsToCopy.add(file);
								}
							}
						}
						
						//Set up to move to FXPL file
						Set<IFile> filesToExport = new HashSet<IFile>(referencedFiles);
						
						filesToExport.addAll(assetsToCopy);

						//Export the partial library to a temporary FXPL
						ExportLibraryOperation exportOp = new ExportLibraryOperation(filesToExport, 
								getUniqueSourceDirPathForAssetRefactoring(UIModel.getInstance().getCurrentProject()));
						
						IActionScriptProject curProject = UIModel.getInstance().getCurrentActionScriptProject();
						// This assumes the current project has at least one source container; only
						// the first one receives the import.
						IContainer mainSrc = curProject.getSourceContainers()[0];
						
						//Import the partial library into the user's main source folder
						ThermoImportLibraryOperation importOp = new ThermoImportLibraryOperation(getUniqueSourceDirPathForAssetRefactoring(UIModel.getInstance().getCurrentProject()), mainSrc, false);
												
						try{
							exportOp.run(monitor);								
	
							importOp.run(monitor);
							
							// Changes are replaced only when both export and import finish. The
							// map goes from library paths to the paths the import assigned.
							changes = importOp.getChanges();
						}
						catch(InvocationTargetException e){
							status = new Status(IStatus.ERROR, this.getClass().getName(), getMessageForError(COPY_OPERATION_FAILED));
							
							GlobalLog.logFatal(getMessageForError(COPY_OPERATION_FAILED));
						}
						catch(InterruptedException e){
							status = new Status(IStatus.ERROR, this.getClass().getName(), getMessageForError(COPY_OPERATION_FAILED));

							GlobalLog.logFatal(getMessageForError(COPY_OPERATION_FAILED));
						}
						finally{
							//clean up the temp file...
							File fxplTempFile = new File(getUniqueSourceDirPathForAssetRefactoring(UIModel.getInstance().getCurrentProject()));
							if(fxplTempFile.exists() && fxplTempFile.canWrite())
								fxplTempFile.delete();
						}
					}
					else {
						status = new Status(IStatus.ERROR, this.getClass().getName(), getMessageForError(FILE_NOT_FOUND));
					}
				}
				else { //Project doesn't exist in the workspace
					status = new Status(IStatus.ERROR, this.getClass().getName(), getMessageForError(PROJECT_NOT_FOUND));
				}
			}
		};
		
		try {
			// A CoreException is only printed here; it does not set status.
			op.run(monitor);
		} catch (CoreException e) {
			e.printStackTrace();
		}
		
		return null;
	}
	
	
	private String getMessageForError(String projectNotFound) {
		return null;
	}

	private boolean doesCurrentProjectContainDefinition(IActionScriptProject userProject,
			IProject commonComponentProject, ArrayList<IFile> referencedFiles) {
		
		// The caller must hold the CMFactory lock while the className index is read.
		assert CMFactory.hasLockObject();
		
		com.adobe.flexbuilder.codemodel.project.IProject cmProject =
			CMFactory.getManager().getProjectFor(userProject.getProject());
		IClassNameIndex classNames = (IClassNameIndex)cmProject.getIndex("className");
		
		// A null class means the user project has no definition under the component's current
		// qualified name, so the copy goes ahead.
		IClass cClass = classNames.getByQualifiedName(ComponentLibraryManager.getInstance()
				.getCurrentDefinitionByComponent(componentToCopy));

		if(cClass != null) {
			return ensureUserComponentAndCommonComponentMatch(userProject, commonComponentProject, cClass);
		}
		else
			return false;
	}
	
	private boolean ensureUserComponentAndCommonComponentMatch(
			IActionScriptProject userProject,
			IProject commonComponentProject, IClass cClass) {
		
		
		String classFilePath = cClass.getContainingFilePath();
		final IPath filePath = new Path(classFilePath);
		
		try {
			IFile userComponentFile = userProject.getFile(filePath);
			IFile commonComponentFile = commonComponentProject.getFile(componentToCopy.getRelativeComponentPath());
							
			// If the file is missing on either side, the two are treated as different and the copy
			// proceeds.
			if(userComponentFile != null && userComponentFile.exists() && commonComponentFile != null && commonComponentFile.exists()) {
				boolean fileTheSame = areFilesTheSame(userComponentFile, commonComponentFile);
				
				return fileTheSame;
			}
			else
				return false;
		}
		catch(CoreException e) {
			GlobalLog.log("Error getting file " + filePath + "from project: " + e.getLocalizedMessage());
			return false;
		}
	}

	/**
	 * Compares the two component models, ignoring skinClass, and then compares
	 * their referenced files pairwise in sorted order.
	 * @param userComponentFile
	 * @param commonComponentFile
	 * @return true if the component and all its references are equivalent
	 */
	private boolean areFilesTheSame(IFile userComponentFile,
			IFile commonComponentFile) {
		
		IMXMLModel userModel = WorkspaceManager.getInstance().getBaseModelForProjectFile(userComponentFile);
		IMXMLModel commonComponentModel = WorkspaceManager.getInstance().getBaseModelForProjectFile(commonComponentFile);
		
		// skinClass is excluded from the comparison, so components that differ only in skin still
		// count as the same.
		ModelCompare compare = new ModelCompare("skinClass", false, false);
		boolean isEquiv = compare.isEquivalent(userModel.getRootItem(), commonComponentModel.getRootItem());
		
		if(isEquiv) {
			//Do a child check
			ArrayList<IFile> commonComponentReferences = resolveIPathsToIFiles(componentToCopy.getReferencedComponentFiles());
			MXMLComponentReferenceFinder finder = new MXMLComponentReferenceFinder();
			
			finder.getReferencedFiles(userComponentFile);
			Set<IFile> referencedFileSet = finder.referencedNodes;
			ArrayList<IFile> sortedReferencedFiles = new ArrayList<IFile>(referencedFileSet);
			
			// The reference counts must match before the sorted lists are compared pair by pair at
			// equal indexes.
			if(commonComponentReferences.size() != sortedReferencedFiles.size())
				return false;
			
			//Sort both sets
			sortedReferencedFiles = sort(sortedReferencedFiles);
			commonComponentReferences = sort(commonComponentReferences);
			
			for(IFile commonComponentFileReference : commonComponentReferences) {
				userModel = WorkspaceManager.getInstance().getBaseModelForProjectFile(commonComponentFileReference);
				commonComponentModel = WorkspaceManager.getInstance().getBaseModelForProjectFile(sortedReferencedFiles.get(commonComponentReferences.indexOf(commonComponentFileReference)));
				compare = new ModelCompare("skinClass", false, false);
				boolean isChildEquiv = compare.isEquivalent(userModel.getRootItem(), commonComponentModel.getRootItem());
				
				if(!isChildEquiv)
					return false;
			}
		}
		return isEquiv;
	}

	/**
	 * The sorting here is basically just sorting on the string representation of the file location.
	 * @param referencedFiles
	 * @return
	 */
	private ArrayList<IFile> sort(ArrayList<IFile> referencedFiles) {
		String[] stringList = new String[referencedFiles.size()];
		
		for(IFile file : referencedFiles) {
			// Each file is placed at the index of its first occurrence, so the input must not hold
			// duplicates. Callers pass lists built from sets.
			stringList[referencedFiles.indexOf(file)] = file.getLocation().toString();
		}
		
		Arrays.sort(stringList);
		
		ArrayList<IFile> sortedIFiles = new ArrayList<IFile>();
		
		for(String item : stringList) {
			// Locations that no longer resolve to an existing workspace file are dropped, so the
			// result can be shorter than the input. For example, [b/Y.mxml, a/X.mxml] becomes
			// [a/X.mxml, b/Y.mxml].
			IFile file = ResourcesPlugin.getWorkspace().getRoot().getFileForLocation(new Path(item));
			
			if (file != null && file.exists())
				sortedIFiles.add(file);
		}
		
		return sortedIFiles;
	}

	/**
	 * Collects the library assets whose asset map entries contain any of the referenced files.
	 *  
	 * @param referencedFileList
	 * @param componentLibrary
	 * @return
	 */
	private ArrayList<IPath> getReferencedFileAssets(
			ArrayList<IFile> referencedFileList, IComponentLibrary componentLibrary) {
		
		ArrayList<IPath> referencedFiles = new ArrayList<IPath>();
		Set<Map.Entry<IPath, List<IPath>>> assetSet = componentLibrary.getAssetMap().entrySet();
		
		if(!assetSet.isEmpty()) {
			for(IFile file : referencedFileList) {
				Iterator<Map.Entry<IPath, List<IPath>>> iter = assetSet.iterator();
				while(iter.hasNext()) {
					Map.Entry<IPath, List<IPath>> entry = iter.next();
					// Map values are compared with file-system locations, so they must hold
					// absolute locations, not workspace paths.
					if(entry.getValue().contains(file.getLocation())) {
						referencedFiles.add(entry.getKey());
					}
				}
			}
			
			return referencedFiles;
		}
		else {
			return referencedFiles; //It was empty...no operation needed
		}
	}
	
	private ArrayList<IFile> resolveIPathsToIFiles(
			ArrayList<IPath> referencedAssetFiles) {
		
		ArrayList<IFile> files = new ArrayList<IFile>();
		
		for(IPath assetPath : referencedAssetFiles) {
			// Expects absolute file-system locations. Paths outside the workspace or to missing
			// files are skipped silently.
			IFile assetFile = ResourcesPlugin.getWorkspace().getRoot().getFileForLocation(assetPath);
			
			if(assetFile == null || !assetFile.exists())
				continue;
			
			files.add(assetFile);
		}
		
		return files;
	}
	
	private ArrayList<IPath> resolveIFilesToIPaths(
			ArrayList<IFile> files) {
		
		ArrayList<IPath> paths = new ArrayList<IPath>();
		
		for(IFile file : files) {
			// Stores file-system locations, the form resolveIPathsToIFiles expects back.
			paths.add(file.getLocation());
		}
		return paths;
	}

	/**
	 * Collects a root file and every file reachable from it through the project class reference
	 * graph.
	 */
	public class MXMLComponentReferenceFinder {

		final GraphUtil.IDirectedGraph<IFile> referenceGraph;
		final Set<IFile> referencedNodes;

		public MXMLComponentReferenceFinder() {
			referenceGraph = new ProjectClassReferenceGraph();
			referencedNodes = new HashSet<IFile>();
		}

		/**
		 * Recursively collects the files referenced from the given root file
		 * into <code>referencedNodes</code>.
		 * @param myFile
		 * @return the files directly referenced by <code>myFile</code>
		 */
		public Collection<IFile> getReferencedFiles(IFile myFile) {
			// A null root is not recorded but is still passed to the graph.
			if (myFile != null) {
				this.referencedNodes.add(myFile);
			}

			// NOTE: Using the directed graph
			Collection<IFile> referencedNodes = referenceGraph.getNextNodes(myFile);
			if (!referencedNodes.isEmpty()) {
				for (IFile referencedFile: referencedNodes) {
					if (!this.referencedNodes.contains(referencedFile)) {
						getReferencedFiles(referencedFile);
					}
				}
				return referencedNodes;
			}
			else {
				return referencedNodes;
			}
		}
	}
	
	private IStatus checkPreconditions(IProgressMonitor monitor)
	{
		return new Status(IStatus.OK, "CopyComponentOperation", ""); //$NON-NLS-1$ //$NON-NLS-2$
	}
	
	/**
	 * Path of the temporary FXPL, placed next to the project's directory.
	 * @param expandedProject
	 * @return
	 */
	private String getUniqueSourceDirPathForAssetRefactoring(IProject expandedProject) {
		// The temporary FXPL sits beside the project directory, for example /ws/MyApp gives
		// /ws/fx_temp_src_dir_987654321_3.fxpl.
		IPath projectDir = expandedProject.getLocation().removeLastSegments(1); //Parent of the project directory
		IPath uniqueDir = projectDir.append(UNIQUE_SRC_DIR_FXPL);
		return uniqueDir.toOSString();
	}
	
}
