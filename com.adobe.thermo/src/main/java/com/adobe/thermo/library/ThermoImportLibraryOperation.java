/*
 * Imports a packaged component library into a destination container by hooking the base import
 * flow with undo tracking, version and SDK checks, name-conflict renaming and font resolution.
 * isValidFXP reads the package properties and sets two flags, needToUpgrade and
 * isFXPLPureCatalystProject. isValidProject and importLibrary later read those flags.
 * beginningImport and endingImport wrap the import in one undo transaction, and
 * registerNewResource and createParentDirectories make each added file and folder undoable.
 * preprocessExpandedProject renames clashing files and keeps the rename map that getChanges
 * returns. importLibrary then moves the files, resolves fonts, refreshes compatibility data and
 * rescans new MXML files.
 */
package com.adobe.thermo.library;

import com.adobe.flexbuilder.project.IFlexBasedProject;
import com.adobe.flexbuilder.project.IFlexLibraryProject;
import com.adobe.flexbuilder.project.IMutableFlexLibraryProjectSettings;
import com.adobe.flexbuilder.project.actionscript.ActionScriptCore;
import com.adobe.flexbuilder.project.actionscript.IActionScriptProject;
import com.adobe.flexbuilder.project.fxp.FXPException;
import com.adobe.flexbuilder.project.fxp.FXPProperties;
import com.adobe.flexbuilder.project.fxp.FXPUtility;
import com.adobe.flexbuilder.project.sdks.IFlexSDK;
import com.adobe.flexbuilder.util.logging.GlobalLog;
import com.adobe.flexide.designitems.surface.FXGComponentManager;
import com.adobe.flexide.exportimport.library.ComponentLibraryUtils;
import com.adobe.flexide.exportimport.library.ImportLibraryOperation;
import com.adobe.flexide.fcproject.FCFilenames;
import com.adobe.flexide.fcproject.FCFlexFilenames;
import com.adobe.flexide.fonts.FontMapEntry;
import com.adobe.flexide.fonts.PrivateDataParser;
import com.adobe.thermo.ThermoMessages;
import com.adobe.thermo.artboard.ArtBoardPart;
import com.adobe.thermo.core.desdev.PartialCompatibilityManager;
import com.adobe.thermo.core.flashviews.FlexAlert;
import com.adobe.thermo.core.fonts.ThermoFontManager;
import com.adobe.thermo.core.fxp.CatalystFXPProperties;
import com.adobe.thermo.core.fxp.FXPCommands;
import com.adobe.thermo.core.fxp.FXPConversionManager;
import com.adobe.thermo.core.fxp.FXPOptions;
import com.adobe.thermo.core.fxp.IFXPUpdate;
import com.adobe.thermo.core.fxp.OpenProject;
import com.adobe.thermo.core.workspace.WorkspaceManager;
import com.adobe.thermo.models.ThermoProjectPrivateDataManager;
import com.adobe.thermo.preferences.DSMASettingPrefs;
import com.adobe.thermo.undo.ThermoUndoFileAndDocManager;
import com.adobe.thermo.undo.ThermoUndoSystem;

import java.io.File;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubProgressMonitor;
import org.osgi.framework.Version;

public class ThermoImportLibraryOperation extends ImportLibraryOperation
{
	/**
	 * Opens one undo transaction labelled NAME, so every file and folder added during the import
	 * can be undone as one step; endingImport closes it.
	 */
	protected void beginningImport() {
		ThermoUndoSystem.getInstance().beginUndoTransaction(NAME);
	}
	
	@Override
	protected void endingImport(IActionScriptProject expandedProject, IProgressMonitor monitor)
	{
		super.endingImport(expandedProject, monitor);
		// Closed after the base class finishes, so anything the base does at the end still falls
		// inside the same transaction.
		ThermoUndoSystem.getInstance().endUndoTransaction();
	}
	
	/**
	 * Registers a newly created resource
	 * @param resource A newly created file or folder. Resource must not be null and must exist.
	 */
	protected void registerNewResource(IResource resource) {
		// Only files get an undo record here; folders get theirs in createParentDirectories, which
		// makes each folder it creates undoable.
		assert(resource != null && resource.exists());

		if(resource instanceof IFile)
		{
			ThermoUndoFileAndDocManager.getInstance().makeFileAdditionUndoable((IFile)resource);
		}
		else
		{
			assert(resource instanceof IFolder);
		}
	}
	
	public ThermoImportLibraryOperation(String collectionFile, IContainer destination)
	{
		super(collectionFile, destination);
	}

	public ThermoImportLibraryOperation(String collectionFile, IContainer destination, boolean runChecker)
	{
		super(collectionFile, destination);
		// Passing false skips the compile and compatibility validation in isValidProject; the
		// two-argument constructor leaves it on.
		verifyProjectCompatibility = runChecker;
	}

	/**
	 * Rename map from original to new project paths, produced by resolveConflicts in
	 * preprocessExpandedProject; null before that, and null if the conflicts could not be
	 * resolved.
	 */
	private Map<IPath, IPath> changes = null;
	private boolean verifyProjectCompatibility = true;
	/**
	 * Set by isValidFXP when the package version is not 15 but the conversion manager can convert
	 * it; isValidProject then upgrades the library instead of matching SDKs.
	 */
	private boolean needToUpgrade = false;
	/**
	 * Read from the package in isValidFXP and forced to true for versions 4 and below; when it is
	 * false, importLibrary clears the current project's pure flag.
	 */
	private boolean isFXPLPureCatalystProject;

	/**
	 * Returns null when the package can be imported, "userCancelled" when the user declines a
	 * conversion, and a localized error message otherwise. With allowAllFXP on, an unreadable
	 * package or any version is accepted. Example: a convertible version 12 package sets
	 * needToUpgrade and returns null with no SDK checks. A version 15 package needs its SDK
	 * version installed and equal to the destination project's SDK.
	 */
	protected String isValidFXP(String fxpPath) {
		boolean allowAllFXPs = FXPOptions.allowAllFXP();
		CatalystFXPProperties props = null;

		try {
			props = new CatalystFXPProperties(new File(fxpPath));
			assert(props != null);
			isFXPLPureCatalystProject = props.isPureCatalystProject();
		} catch (FXPException e) {
			e.printStackTrace();
			return allowAllFXPs ? null : ThermoMessages.getString("Library.ImportErrorInvalidCollection");
		} 

		// Packages of version 4 or lower count as pure whatever the flag read above says.
		if (props.getVersionNumber() <= 4)
		{
			assert(props.createdByCatalyst());
			assert(!props.isPureCatalystProject());
			isFXPLPureCatalystProject = true;
		}

		if (allowAllFXPs) {
			return null;
		}
		
 		// Any version other than 15 goes to the conversion manager, which decides whether it can
 		// be converted to 15.
 		if (props.getVersionNumber() != 15) {
 			IFXPUpdate.Result res = FXPConversionManager.getInstance().canUpdate(15, props);
 			switch (res) {
 			case CAN_CONVERT:
 				needToUpgrade = true;
 				break;
 			case USER_REFUSED:
 				return "userCancelled";
 			case CAN_NOT_CONVERT:
 				return ThermoMessages.getString("Library.ImportErrorVersionMismatch");
			default:
				break;
 			}
 		}
		// SDK matching is skipped for upgrades, because isValidProject converts the library
		// instead.
		if (!needToUpgrade) {
	 		Version sdkVersion = props.parseSDKVersion();
	 		if (null == sdkVersion) {
	 			return ThermoMessages.getString("Library.ImportErrorInvalidCollection");
	 		}
	 		
 			IFlexSDK matchingInstalledSDK = OpenProject.findInstalledSDKMatchingVersion(sdkVersion);
 			if (null == matchingInstalledSDK) {
	 			// TODO - Figure out which SDK we actually need, and offer to download/install it.
				return ThermoMessages.format("Library.ImportErrorSDKVersionNotFound", sdkVersion.toString());
			}
	 		
			IProject destProject = _destination.getProject();
			IActionScriptProject destFlexProject = ActionScriptCore.getProject(destProject);
			assert(destFlexProject != null);
			IFlexSDK destSDK = destFlexProject.getProjectSettings().getFlexSDK();
			assert(destSDK != null);
			// The installed SDK matching the package must be the destination project's own SDK, so
			// the library builds with the same SDK as the project it joins.
			if (!matchingInstalledSDK.equals(destSDK)) {
				assert(false) : "This has never been tested because it didn't used to be possible";
				return ThermoMessages.format("Library.ImportErrorSDKVersionMismatch", sdkVersion.toString(),
						destSDK.getVersion().toString());
			}
		}
		
		return null;
	}

	/**
	 * Extends the base validation of the expanded library project in two steps. It either upgrades
	 * the library, when isValidFXP flagged it, or points it at the installed SDK matching the
	 * package. It then optionally checks that the project compiles and is compatible. Any failure
	 * sets result.valid to false. When the base result is already invalid, or allowAllFXP is on,
	 * that result is returned as it is.
	 */
	@Override
	protected ImportLibraryOperation.ProjectValidateResult isValidProject(IActionScriptProject proj,
			IProgressMonitor monitor)
	{
		ProjectValidateResult result = super.isValidProject(proj, monitor);
		if (!result.valid) return result;
		
		if (FXPOptions.allowAllFXP()) return result;

		// Our extension to the flow, which handles upgrades and SDK conversion on/off, and which
		// also optionally runs the project verification code.
		if (needToUpgrade)
		{
			try
			{
				CatalystFXPProperties props = new CatalystFXPProperties(new File(_libraryFile));
				// The package file is read again here because isValidFXP does not keep its
				// properties; the upgrade gets 50 ticks of the progress monitor.
				FXPConversionManager.getInstance().updateLibrary((IFlexLibraryProject)proj, props, new SubProgressMonitor(monitor, 50));
				// Save changes so that compilation will succeed.
				ResourcesPlugin.getWorkspace().checkpoint(false);
			} catch ( FXPException e )
			{
				GlobalLog.logFatal("Failed to get FXP properties", e);
				result.valid = false;
			}
		}
		else
		{
			try {
				FXPProperties props = FXPUtility.getFXPProperties(new File(_libraryFile));
				Version fxpSDKVersion = FXPUtility.parseSDKVersion(props);
				// Points the project at the installed SDK matching the package's version, which
				// isValidFXP has already found installed.
				OpenProject.setSDKNameToInstalledSDKMatchingVersion(proj, fxpSDKVersion, monitor);
			} catch (FXPException e1) {
				// this should never happen, since we just got the FXP properties before checking the validity of the FXP
				GlobalLog.logFatal("Failed to get SDK version from FXP right after we succeeded", e1);
				result.valid = false;
			} catch (CoreException e1) {
				GlobalLog.logFatal("Failed to fix up SDK version in imported project", e1);
				result.valid = false;
			}
			// Returns before the compatibility check when the SDK could not be set.
			if (!result.valid) return result;
		}
	
		// Validate that the project compiles and is compatible with Catalyst.
		if ( verifyProjectCompatibility )
		{
			try
			{
				// Every exception kind marks the project invalid; only the internal error shows
				// error UI, while cancel, incompatibility and compile failures return without a
				// message.
				OpenProject.validateProject((IFlexBasedProject) proj, 
						new OpenProject.OpenProjectOptions(),
						new SubProgressMonitor(monitor, 50));
			}
			catch (OpenProject.InternalOpenProjectException e) {
				result.valid = false;
				e.showErrorUI();
			} catch (OpenProject.OpenProjectCancelledException e) {
				result.valid = false;
			} catch (OpenProject.ProjectNotCompatibleException e) {
				result.valid = false;
			} catch (OpenProject.ProjectCompilationException e) {
				result.valid = false;
			}
		}
		return result;
	}
	
	/**
	 * Moves every collected component and asset file except .css files into the destination.
	 * movedFiles holds the destination files, so the font, compatibility and MXML steps all act on
	 * the imported copies.
	 */
	protected void importLibrary(IContainer destination, IActionScriptProject src, IProgressMonitor monitor) throws CoreException
	{
		Set<IFile> toImport = ComponentLibraryUtils.collectComponentsAndAssets(src.getProject());
		
		Set<IFile> movedFiles = new HashSet<IFile>();
		Set<IFile> newMXMLFiles = new HashSet<IFile>();
		
		for (IFile file : toImport)
		{
			// Don't copy .css files.
			if ("css".equals(file.getFileExtension()))
				continue;
			
			IFile destFile = moveFile(file, destination);
			movedFiles.add(destFile);

			if ("mxml".equals(file.getFileExtension())) {
				newMXMLFiles.add(destFile);
			}
		}
		
		// A library that was not a pure Catalyst project makes the current project no longer pure Catalyst.
		if (!isFXPLPureCatalystProject)
		{
			FXPCommands.getInstance().setIsCurrentProjectPureCatalyst(false);
		}

		// The font related work relies on the files being moved on the disk here.
		ResourcesPlugin.getWorkspace().checkpoint(false);
		// The font map is read from the source project's private data file, which belongs to the
		// library being imported.
		IFile privateDataFile = ThermoProjectPrivateDataManager.getInstance().getPrivateDataFile(src.getProject());
		
		performFontResolution(movedFiles, privateDataFile);
		
		// Compatibility data is refreshed first, so the check below sees the newly moved files.
		WorkspaceManager.getInstance().getCurrentPartialCompatibilityManager().refresh();
		checkMovedFilesAndWarnForIncompatibility(movedFiles);

		// Register the new MXML files in the FXGComponentManager now that they've
		// been resolved by the font manager
		for(IFile mxmlFile : newMXMLFiles)
		{
			// The manager is looked up once per file; when it is null, that file is not scanned.
			FXGComponentManager manager = ArtBoardPart.getCurrentInstance().getFXGComponentManager();
			if(manager != null)
			{
				manager.scanModel(WorkspaceManager.getInstance().getStatefulModelForProjectFile(mxmlFile));
			}
		}
	}

	/**
	 * Failures are reported by setting _error and returning early. A CoreException is logged and
	 * also sets _error.
	 */
	protected void preprocessExpandedProject(IActionScriptProject expandedProj)
	{
		// Empties the library's include-classes list, finds clashes, renames through
		// resolveConflicts and checks again; any clash left over becomes an error.
		try
		{
			// Clear the list of classes to include in the library so that we don't run into clashes during expansion
	        IMutableFlexLibraryProjectSettings settings = (IMutableFlexLibraryProjectSettings)expandedProj.getProjectSettingsClone();
			settings.setIncludeClasses(new String[] {});
	        expandedProj.setProjectDescription(settings, null /* prog monitor */);
	        
			// First pass over the src file tree -- collect any name clashes

	        Set<IPath> conflicts = getConflictingFiles(_destination, expandedProj);

	        Set<IPath> destPaths = getProjectRelativeFileNames(_destination);
	        Set<IPath> srcPaths = getProjectRelativeFileNames(expandedProj.getProject());

	        changes = resolveConflicts(_destination.getProject(), expandedProj.getProject(), destPaths, srcPaths, conflicts);

	        // null is returned when there is an inability to restructure the subdirectory of src that the component resides in (for instance primitiveItems/mx/controls.MyClass)
	        if (changes == null) {
	             _error = ThermoMessages.getString("Library.ImportErrorBadName");
	             return;
	        }
		
	        // Conflicts are computed again after the renames to confirm that resolveConflicts
	        // removed all of them.
	        conflicts = getConflictingFiles(_destination, expandedProj);

	        assert conflicts.isEmpty();
	        
	        if (!conflicts.isEmpty()) {
	            _error = ThermoMessages.getString("Library.ImportErrorNameClash");
	            return;
	        }
		}
         catch (CoreException e)
        {
            GlobalLog.log(e.getMessage(), e);
            _error = ThermoMessages.getString("Library.ImportErrorInvalidCollection");
        }
	}
	
	public Map<IPath, IPath> getChanges()
	{
		return changes;
	}

	/**
	 * A code file must be a valid component name, and all conflicts are checked only when
	 * doConflictCheck is true. Any other file is allowed unless its location clashes with a SWC
	 * file name.
	 */
	protected boolean canCreateFile(IFile file, boolean doConflictCheck)
	{
		boolean ret = true;
		if(FCFlexFilenames.isCodeFileName(file))
		{
			FCFlexFilenames.ConflictCheck check = (doConflictCheck) ? FCFlexFilenames.ConflictCheck.CHECK_ALL_CONFLICTS : FCFlexFilenames.ConflictCheck.DONT_CHECK;
			ret = FCFlexFilenames.isValidFlexComponentName(file, FCFlexFilenames.FileTypes.ALL_CODE, check).isOK; 
		}
		else
		{
			// only allow the file if it doesn't match a swc file name
			ret = !FCFilenames.fileConflictsWithSWCFile(file.getLocation());
		}
		return ret;
	}
	
    /**
     * Parses the font map from the private data file when it exists and uses an empty set
     * otherwise. A font manager for the destination project then resolves the library files' fonts
     * through a handler seeded with the destination's existing map. Any exception is logged and
     * swallowed, so a font problem never stops the import.
     */
    protected void performFontResolution(Set<IFile> libraryFiles, IFile privateDataFile)
    {
        try
        {
            Set<FontMapEntry> fontMap = Collections.emptySet();
            if (privateDataFile != null && privateDataFile.exists())
            {
                PrivateDataParser parser = new PrivateDataParser();
                parser.doXMLParse(privateDataFile.getLocation());
                fontMap = parser.fontMap;
            }

            ThermoFontManager fontManager = new ThermoFontManager(_destination
                .getProject());
            ThermoLibraryImportFontHandler fontHandler = new ThermoLibraryImportFontHandler(
                _destination.getProject());
            fontManager.setFontResolveHander(fontHandler);
            fontManager.resolveLibraryFonts(libraryFiles, fontMap);

        }
        catch (Exception e)
        {
        	GlobalLog.log(e.getMessage(), e);
        }
    }
    
	/**
	 * Recreates the source-relative parent folder of toCopy under dest and adds each new folder to
	 * createdFolders. Files directly in the project root need no folders. Example: for parent
	 * a/b/c where dest contains a only, the loop pushes a/b/c then a/b and stops at a; popping
	 * creates a/b and then a/b/c.
	 */
	protected IStatus createParentDirectories(IFile toCopy, IContainer dest,
			IProgressMonitor monitor, List<IFolder> createdFolders)
			throws CoreException {
		assert(toCopy.exists());
		
		IContainer parent = toCopy.getParent();
		if ( parent.equals( toCopy.getProject() ) ) return Status.OK_STATUS;
		
		IPath srcRelParentPath = ComponentLibraryUtils.getSourceRelativePath(parent);
		IFolder destContainer = dest.getFolder(srcRelParentPath);
		
		Stack<IFolder> toCreate = new Stack<IFolder>();
		
		IContainer destParent = destContainer;
		
		// Climbs until it reaches an existing container or a non-folder; the stack reverses that
		// order so parents are created before children, which a non-recursive create needs.
		while(!destParent.exists() && destParent instanceof IFolder)
		{
			toCreate.push((IFolder)destParent);
			// createdFolders is filled child-first, the reverse of the order in which the folders
			// are created.
			createdFolders.add((IFolder)destParent);
			destParent = destParent.getParent();
		}
		
		while(!toCreate.isEmpty())
		{
			IFolder newFolder = toCreate.pop();
			newFolder.create(false /* no recursion */, true /* force */, monitor);
			ThermoUndoFileAndDocManager.getInstance().makeFolderAdditionUndoable(newFolder);
		}
		
		return Status.OK_STATUS;
	}
    /**
     * Shows one modal warning when any moved file is incompatible, unless the user already turned
     * it off or dialogs are suppressed; the loop stops at the first incompatible file. The
     * don't-show-again choice is saved only when the dialog is dismissed with OK.
     */
    private void checkMovedFilesAndWarnForIncompatibility(Set<IFile> movedFiles) {
		// do we have imported library dsma already set, then simply return
		if(DSMASettingPrefs.getInstance().getDsmaSettingForKey("thermo.pref.dsma.importedLibraryFilesIncompatibleWarning")==true)
			return;
		boolean importedLibraryContainsIncompatibleFile = false;
		for(IFile file: movedFiles) {
			PartialCompatibilityManager pcm = WorkspaceManager.getInstance().getCurrentPartialCompatibilityManager();
			if (!pcm.isCompatible(file)) {
				importedLibraryContainsIncompatibleFile = true;
				break;
			}		
		}
		
		boolean showDialog = !WorkspaceManager.getInstance().getSuppressDialogs();
		if (showDialog && importedLibraryContainsIncompatibleFile) {
			FlexAlert.DontShowAgainResult result = new FlexAlert(ThermoMessages.getString("Library.ImportLibraryName"),
					ThermoMessages.format("Library.ImportDlgLibraryContainsIncompatFilesMsg"), FlexAlert.DismisserSet.OK)
					.showModalWithDontShowAgain();
			if (FlexAlert.DismisserId.OK == result.dismisserId) {
				DSMASettingPrefs.getInstance()
				.setDsmaSettingForKey("thermo.pref.dsma.importedLibraryFilesIncompatibleWarning", result.dontShowAgainChecked);
			}
		}
	}
}
