package com.adobe.thermo.createcomponent;

import com.adobe.flexbuilder.codemodel.common.CMFactory;
import com.adobe.flexbuilder.designmodel.DesignModelManager;
import com.adobe.flexbuilder.designmodel.IDesignItem;
import com.adobe.flexbuilder.designmodel.IDesignModel;
import com.adobe.flexbuilder.designmodel.ModelEditException;
import com.adobe.flexbuilder.mxmlmodel.IBaseMXMLModel;
import com.adobe.flexbuilder.mxmlmodel.IComponentInstance;
import com.adobe.flexbuilder.mxmlmodel.IInstance;
import com.adobe.flexbuilder.mxmlmodel.IInstanceHolder;
import com.adobe.flexbuilder.mxmlmodel.IMXMLItem;
import com.adobe.flexbuilder.mxmlmodel.ISelectionManager;
import com.adobe.flexbuilder.mxmlmodel.ModelUtils;
import com.adobe.flexbuilder.mxmlmodel.NamespaceUtils;
import com.adobe.flexbuilder.mxmlmodel.states.IStatefulComponentInstance;
import com.adobe.flexbuilder.mxmlmodel.states.IStatefulMXMLModel;
import com.adobe.flexbuilder.mxmlmodel.states.StatefulMXMLModelFactory;
import com.adobe.flexbuilder.project.actionscript.IActionScriptProject;
import com.adobe.flexbuilder.util.logging.GlobalLog;
import com.adobe.flexide.designitems.modeltree.IItemFilter;
import com.adobe.flexide.fcproject.FCFlexFilenames;
import com.adobe.flexide.mxml.core.utils.FileUtils;
import com.adobe.thermo.Activator;
import com.adobe.thermo.UI;
import com.adobe.thermo.core.Command;
import com.adobe.thermo.core.RemoteFunction;
import com.adobe.thermo.core.Synchronous;
import com.adobe.thermo.core.importrepair.ImportRepairToken;
import com.adobe.thermo.core.remoteobject.IRemoteObjectImplementation;
import com.adobe.thermo.core.workspace.WorkspaceManager;
import com.adobe.thermo.exportfxg.FXGExporter;
import com.adobe.thermo.fxg.FXGUtils;
import com.adobe.thermo.geometry.GeometryHelperCache;
import com.adobe.thermo.geometry.GeometryManager;
import com.adobe.thermo.importfxg.FXGImportFolders;
import com.adobe.thermo.importfxg.FXGImporter;
import com.adobe.thermo.importnativeartwork.importer.ImportAsset;
import com.adobe.thermo.importnativeartwork.importer.ImportManager;
import com.adobe.thermo.modelmanipulation.MXMLModelManipulations;
import com.adobe.thermo.modelmanipulation.ReparentingManager;
import com.adobe.thermo.models.UIModel;
import com.adobe.thermo.undo.ThermoUndoFileAndDocManager;
import com.adobe.thermo.undo.ThermoUndoSystem;
import com.adobe.thermo.utils.FolderCreationResults;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;

/**
 * Singleton exposing the convert-to-FXG and break-apart commands. Both commands edit a clone of
 * the onscreen model, never the onscreen model itself.
 */
public class OptimizedGraphicCommands implements IRemoteObjectImplementation
{
	public static OptimizedGraphicCommands getInstance()
	{
		return _instance;
	}

	/**
	 * Created eagerly. The constructor is private, so getInstance() is the only way to reach this
	 * object.
	 */
	private static OptimizedGraphicCommands _instance = new OptimizedGraphicCommands();
	
	private static final String FXG_FILE_EXTENSION = "fxg";

	/**
	 * Convert Selection to FXG asset command
	 */
	private static final String CANNOT_CONVERT_THE_SELECTED_ITEMS_TO_FXG = "Cannot convert the selected items to FXG";

	private OptimizedGraphicCommands() 
	{
	}

	//-------------------------------------------------------------------------
	//
	// REMOTE FUNCTIONS
	//
	//-------------------------------------------------------------------------

	@RemoteFunction  @Synchronous
	public boolean canConvertSelectionToFXGAsset()
	{
		IStatefulMXMLModel currentModel = UIModel.getInstance().getCurrentMXMLModel();	
		ISelectionManager sm = WorkspaceManager.getSelectionManager(currentModel);
		return canConvertSelectionToFXGAsset(sm.getSelectionForArtboard(), false);
	}	

	@RemoteFunction  @Synchronous
	public boolean canBreakApartFXGAsset()
	{
		IStatefulMXMLModel currentModel = UIModel.getInstance().getCurrentMXMLModel();	
		ISelectionManager sm = WorkspaceManager.getSelectionManager(currentModel);
		return canBreakApartFXGAsset(sm.getSelectionForArtboard());
	}

	@Command @RemoteFunction
	public void convertSelectionToFXGAsset()
	{
		IStatefulMXMLModel currentModel = UIModel.getInstance().getCurrentMXMLModel();	
		ISelectionManager sm = WorkspaceManager.getSelectionManager(currentModel);

		// Bail early if cannot convert selection to FXG asset.
		if (!canConvertSelectionToFXGAsset(sm.getSelectionForArtboard(), true))
		{
			return;
		}

		// Every holdUpdates is paired with releaseUpdates in the finally block, including when an
		// exception propagates.
		UI.holdUpdates();

		try
		{
			doConvertSelectionToFXGAsset();
		}
		catch (CreateComponentCommands.CreateComponentException  ex)
		{
			// A user cancellation is silent. Other CreateComponentExceptions are logged and
			// swallowed, so the caller sees no error.
			if (ex.getFailureType() != CreateComponentCommands.CreateComponentException.FailureType.CANCELLED_BY_USER)
			{
				Activator.log("convertSelectionToFXGAsset failed", ex);
			}
		}
		finally
		{
			UI.releaseUpdates();
		}

	}

	@Command @RemoteFunction
	public void breakApartFXGAsset()
	{
		UI.holdUpdates();

		try
		{
			doBreakApartFXGAsset();
			// Bounds are fixed up only after a successful break-apart. A ModelEditException from
			// this step is logged below.
			GeometryManager.fixupComponentBounds(true);
		}
		catch (CreateComponentCommands.CreateComponentException  ex)
		{
			if (ex.getFailureType() != CreateComponentCommands.CreateComponentException.FailureType.CANCELLED_BY_USER)
			{
				Activator.log("convertSelectionToFXGAsset failed", ex);
			}
		}
		catch (ModelEditException  mex)
		{
			Activator.log("convertSelectionToFXGAsset failed", mex);
		}
		finally
		{
			UI.releaseUpdates();
		}
	}

	//-------------------------------------------------------------------------
	//
	// PUBLIC METHODS
	//
	//-------------------------------------------------------------------------

	//-------------------------------------
	//
	// Convert to FXG command
	//
	//-------------------------------------

	/**
	 * Determine whether the selection is one that can be converted to an FXG asset.
	 */
	public boolean canConvertSelectionToFXGAsset(List<? extends IInstance> selection, boolean prompt)
	{
		// An empty selection is rejected outright.
		if (selection.size() == 0)
		{
			return false; // nothing selected -> can't do anything
		}

		// The visitor returns false to stop the walk. Any item anywhere in a selected subtree that
		// is neither directly exportable nor an FXG-compatible image, or that is an assigned part,
		// makes the whole selection fail.
		IDesignModel.IDesignModelVisitorInterruptible visitor = new IDesignModel.IDesignModelVisitorInterruptible()
		{
			public boolean visit(IDesignItem item)
			{
				// Every visited item is assumed to be an IMXMLItem.
				IMXMLItem mxmlItem = (IMXMLItem)item;
				// The following items cannot be converted.
				if (!FXGExporter.isDirectlyExportableToFXG(item) && !FXGUtils.isFXGCompatibleImageItem(mxmlItem))
				{
					return false;
				}

				// Cannot convert parts of other components.
				if (ModelUtils.isAssignedPart(mxmlItem))
				{
					return false;
				}

				return true;
			}
		};
		for (IInstance item : selection)
		{
			if (!ModelUtils.visitInstances(item, visitor))
			{
				return false;
			}
		}

		return true;
	}

	/**
	 * Exports the selection to an FXG file in the graphic assets folder and replaces it with an instance of the new asset.
	 * @return The component instance that replaced the selection.
	 */
	//TODO factor doConvertSelectionToFXGAsset() and doBreakApartFXGAsset() to reuse common code
	public IMXMLItem doConvertSelectionToFXGAsset() throws CreateComponentCommands.CreateComponentException
	{
		//TODO We might want to ask the cloned model for the current selection to make sure it's the same as the onscreen one.
		IStatefulMXMLModel onscreenModel = UIModel.getInstance().getCurrentMXMLModel();
		ISelectionManager sm = WorkspaceManager.getSelectionManager(onscreenModel);
		List<? extends IInstance> onscreenSelection = sm.getSelectionForArtboard();

		IStatefulMXMLModel model = ModelUtils.cloneStatefulModel(onscreenModel);
		List<IInstance> baseComponents = ModelUtils.getBaseItems(onscreenSelection, IInstance.class);
		List<IInstance> selection = ModelUtils.getStatefulItems(model, baseComponents, IInstance.class);

		IActionScriptProject asProject = UIModel.getInstance().getCurrentActionScriptProject();

		String filePrefix = "Graphic";
		String fxgRootName = null;
		IPath fxgFilePath = null;
		int suffix = 0;
		IContainer outputFolder = null;
		IContainer sourceFolder = null;
		String assetsPackageName = null;
		try
		{
			outputFolder = ImportAsset.getAssetsFolder2(asProject.getProject(), ImportAsset.AssetType.GRAPHIC).folder;
			sourceFolder = this.getParentSourceFolder(asProject, outputFolder);

			assetsPackageName = this.getPackageName(outputFolder, sourceFolder);
			// TODO Figure out where this should go.
			// How can we suggest a likely name and then do brute-force search
			// to determine a class name that doesn't conflict with a class or file?
			while (fxgRootName == null)
			{
				// Candidate names are Graphic1, Graphic2, and so on. A name is kept only when no
				// file exists at its location and it passes the Flex name and conflict check.
				// Otherwise it is reset to null and the next suffix is tried. If Graphic1.fxg and
				// Graphic2.fxg already exist, the result is Graphic3. The loop ends only once a
				// name is accepted.
				suffix++;
				fxgRootName = filePrefix + Integer.toString(suffix);
				IFile fxgFile = outputFolder.getFile(new Path(fxgRootName).addFileExtension(FXG_FILE_EXTENSION));
				// The raw filesystem location is used both for the existence test and later as the
				// write target for FileUtils.
				fxgFilePath = fxgFile.getRawLocation();

				// Keep looping until we find a root class name that does not already exist.
				// Be sure to check for existence of both the file and the valid name.
				if (!fxgFilePath.toFile().exists())
				{

					if (!FCFlexFilenames.isValidFlexComponentName(fxgFile, FCFlexFilenames.FileTypes.ALL_CODE,
							FCFlexFilenames.ConflictCheck.CHECK_ALL_CONFLICTS).isOK)
					{
						fxgRootName = null;
					}
				}
				else
				{
					fxgRootName = null;
				}
			}
		}
		catch (CoreException e)
		{
			e.printStackTrace();
			throw new CreateComponentCommands.CreateComponentException(CreateComponentCommands.CreateComponentException.FailureType.UNEXPECTED, "Failed to convert to FXG", e);
		}

		// sourceFolder is null when the graphic assets folder lies under none of the project's
		// source containers. Any null here aborts before the model is touched.
		if (fxgRootName == null || fxgFilePath == null || sourceFolder == null || assetsPackageName == null)
		{
			throw new CreateComponentCommands.CreateComponentException(CreateComponentCommands.CreateComponentException.FailureType.UNEXPECTED, "Failed to convert to FXG");
		}

		// This rechecks the selection as mapped into the cloned model, not the onscreen one.
		if (!canConvertSelectionToFXGAsset(selection, false))
		{
			throw new CreateComponentCommands.CreateComponentException(CreateComponentCommands.CreateComponentException.FailureType.BAD_INPUT, CANNOT_CONVERT_THE_SELECTED_ITEMS_TO_FXG);
		}

		// token.repair() in the finally block runs whether the helper returns or throws.
		ImportRepairToken token = CreateComponentCommands.confirmDeletionAndReparent(model, selection);
		try
		{
			return doConvertSelectionToFXGAssetHelper(onscreenModel, model, selection, asProject, fxgFilePath, outputFolder);
		}
		finally
		{
			token.repair();
		}
	}// end doConvertSelectionToFXGAsset()

	/**
	 * Steps run in order: open the undo transaction, copy the selection into a temp model, export
	 * it to the FXG file, refresh the file, resolve its code-model class, create an instance, then
	 * replace the selection. On failure the file is deleted, any new instance is removed, and a
	 * CreateComponentException is rethrown. The finally block always sets selection, registers the
	 * file addition, ends the transaction and disposes ghc.
	 */
	public IMXMLItem doConvertSelectionToFXGAssetHelper(IStatefulMXMLModel onscreenModel, IStatefulMXMLModel model,
			List<IInstance> selection, IActionScriptProject asProject, IPath fxgFilePath, IContainer outputFolder)
			throws CreateComponentCommands.CreateComponentException
	{
		// Begin undo transaction; this operation might fail.
		ThermoUndoSystem.getInstance().beginUndoTransaction("create FXG asset");

		IStatefulComponentInstance newInstance = null;
		// Create the geometry helper before making any changes.
		GeometryHelperCache ghc = new GeometryHelperCache();

		// The replace filter is built from the selection before any edit, so the geometry cache
		// sees the pre-replacement state.
		IItemFilter itemFilter = MXMLModelManipulations.makeFilterForReplace(model, selection);
		ghc.addItemFilter(model, itemFilter);

		try
		{
			IStatefulMXMLModel newDefStModel = ReparentingManager.createEmptyTempModel(model.getContext().getProject());
			ReparentingManager.CopyItemsResult copyResult = ReparentingManager.copyItemsIntoModel(model, selection,
					newDefStModel, ghc, false);

			// Export the new definition to file.
			FXGExporter exporter = new FXGExporter(ghc);
			try
			{
				List<IMXMLItem> itemsToExport = new ArrayList<IMXMLItem>();
				// The temp model's root is cast to IInstanceHolder. Every top-level instance in it
				// is exported, in getInstances() order.
				for (IInstance item : ((IInstanceHolder)newDefStModel.getRoot()).getInstances())
				{
					itemsToExport.add(item);
				}
				String fxgContent = exporter.exportList(newDefStModel, itemsToExport,
						FXGExporter.ExportMode.CONVERT_TO_FXG, false,
						outputFolder.getProjectRelativePath(), null, null);
				FileUtils.writeStringToFile(fxgContent, fxgFilePath);
			}
			finally
			{
				exporter.dispose();
			}

			// Refresh the changes from disk, so that the CM is up to date.
			asProject.getFile(fxgFilePath).refreshLocal(0, null);

			String newDefQualifiedName;
			// Code-model access is done while holding the CMFactory lock object.
			synchronized (CMFactory.getLockObject())
			{
				newDefQualifiedName = ModelUtils.getCodeModelClass(model.getContext().getProject(),
						asProject.getFile(fxgFilePath), false).getQualifiedName();
			}

			// Create the instance in the model that corresponds to the new definition.
			MXMLModelManipulations.CreateInstanceResult result = MXMLModelManipulations.getInstance()
					.createInstanceForReplace(model, newDefQualifiedName, selection, false, true, ghc);
			// This is assigned as soon as the instance exists, so the catch block can remove it if
			// a later step fails.
			newInstance = result.newInstance;

			// Replace selected items with new instance and update geometry.
			assert (result.geometryBatch != null);
			// The new instance is mapped to its base item and back to its stateful item in the
			// same model. offscreenModel is the same object as model.
			List<? extends IInstance> baseInstances = ModelUtils.getBaseInstances(selection);
			IStatefulMXMLModel offscreenModel = model;
			List<? extends IInstance> offscreenSelection = ModelUtils.getStatefulItems(offscreenModel, baseInstances, IInstance.class);
			IComponentInstance offscreenNewInstance = (IComponentInstance)offscreenModel.getStatefulItem(model
					.getBaseItem(newInstance));
			ReparentingManager.replaceItemsWithInstance(offscreenModel, offscreenSelection, offscreenNewInstance,
					copyResult.constraintInfo, ghc, false, null, false, result.geometryBatch);
		}
		catch (Exception e)
		{
			e.printStackTrace();

			// Delete the file if it has already been created, and remove the new instance.
			deleteFileIfExists(fxgFilePath);
			// The instance exists only if createInstanceForReplace got that far. Earlier failures
			// leave only the file to clean up.
			if (newInstance != null)
			{
				try
				{
					newInstance.remove();
					newInstance = null;
				}
				catch (ModelEditException e2)
				{
					// TODO Handle remove() failure
					e2.printStackTrace();
				}
			}

			// Rethrow exception.
			if (e instanceof CreateComponentCommands.CreateComponentException)
			{
				throw (CreateComponentCommands.CreateComponentException)e;
			}
			else
			{
				throw new CreateComponentCommands.CreateComponentException(CreateComponentCommands.CreateComponentException.FailureType.UNEXPECTED, "Failed to convert selection to FXG", e);
			}
		}
		// The following reports any change to ThermoUndoFileAndDocManager, even if we throw an exception.
		finally
		{
			// Select the FXG asset.
			if (newInstance != null)
			{
				// Selection is set on the onscreen base model by base item, so it refers to the
				// onscreen document, not the clone.
				WorkspaceManager.getInstance().setSelection(onscreenModel.getBaseModel(), (IInstance)model.getBaseItem(newInstance));
			}

			// Make the file addition undoable.
			try
			{
				IFile fxgFile = asProject.getFile(fxgFilePath);
				// The addition is registered for undo only when the workspace reports the file as
				// existing.
				if (fxgFile.exists())
				{
					ThermoUndoFileAndDocManager.getInstance().makeFileAdditionUndoable(fxgFile);
				}
			}
			catch (CoreException e)
			{
				e.printStackTrace();
				GlobalLog.log("Convert to FXG: couldn't get file for undo");
			}

			// Close the undo transaction.
			ThermoUndoSystem.getInstance().endUndoTransaction();

			// Cleanup
			ghc.dispose();
		}

		return newInstance;
	}// end doConvertSelectionToFXGAssetHelper()

	//-----------------------------------------------------------------------

	/** Breaks apart a single FXG instance into its original contents. */
	public void doBreakApartFXGAsset() throws CreateComponentCommands.CreateComponentException
	{
		//TODO We might want to ask the cloned model for the current selection to make sure it's the same as the onscreen one.
		IStatefulMXMLModel onscreenModel = UIModel.getInstance().getCurrentMXMLModel();
		ISelectionManager sm = WorkspaceManager.getSelectionManager(onscreenModel);
		List<? extends IInstance> onscreenSelection = sm.getSelectionForArtboard();

		IStatefulMXMLModel model = ModelUtils.cloneStatefulModel(onscreenModel);
		List<IInstance> baseComponents = ModelUtils.getBaseItems(onscreenSelection, IInstance.class);
		List<IInstance> selection = ModelUtils.getStatefulItems(model, baseComponents, IInstance.class);

		ImportRepairToken token = CreateComponentCommands.confirmDeletionAndReparent(model, selection);

		try
		{
			doBreakApartFXGAssetHelper(onscreenModel, model, selection);
		}
		finally
		{
			token.repair();
		}
	}

	/** Helper function to continue the break apart FXG calculations. */
	public void doBreakApartFXGAssetHelper(IStatefulMXMLModel onscreenModel, IStatefulMXMLModel model,
			List<IInstance> selection) throws CreateComponentCommands.CreateComponentException
	{
		// Starts empty so the finally block has a list to select even after an early return or
		// failure. In that case the selection becomes empty.
		List<? extends IInstance> newSelection = new ArrayList<IInstance>();

		IFile tempFile = null;

		// Begin undo transaction; this operation might fail.
		ThermoUndoSystem.getInstance().beginUndoTransaction("break apart FXG");

		// Create the geometry helper before making any changes.
		GeometryHelperCache ghc = new GeometryHelperCache();

		try
		{
			// Each early return still runs the finally block, which ends the undo transaction.
			if (selection.size() == 0)
			{
				return;
			}

			// Only the first selected item is considered. It must be a component instance backed
			// by an FXG definition file, otherwise nothing happens.
			IInstance item = selection.get(0);
			if (!(item instanceof IComponentInstance))
			{
				return;
			}
			IComponentInstance ci = (IComponentInstance)item;

			IFile fxgFile = ModelUtils.getDefinitionForFXGAsset(ci);
			if (fxgFile == null)
			{
				return;
			}

			// Import the FXG asset into a temp MXML document.
			IPath tempMXMLFilePath = FileUtils.createUniqueFilePath(model.getTextProvider().getFile().getParent()
					.getLocation(), "breakApartTemp", "mxml");
			IActionScriptProject asProject = UIModel.getInstance().getCurrentActionScriptProject();
			// The temp MXML file gets a unique breakApartTemp name beside the document's file. It
			// is recorded before the import so the finally block deletes it even if the import
			// fails.
			tempFile = asProject.getFile(tempMXMLFilePath);

			FolderCreationResults frRoot = ImportAsset.getAssetsFolder2(model.getContext().getProject(),
					ImportAsset.AssetType.ROOT);
			FolderCreationResults frImage = ImportAsset.getAssetsFolder2(model.getContext().getProject(),
					ImportAsset.AssetType.IMAGE);
			FolderCreationResults frGraphic = ImportAsset.getAssetsFolder2(model.getContext().getProject(),
					ImportAsset.AssetType.GRAPHIC);
			FXGImportFolders importFolders = new FXGImportFolders(frRoot, frImage, frGraphic);

			FXGImporter importer = new FXGImporter(fxgFile.getRawLocation(), tempFile.getFullPath(), importFolders);
			FXGImporter.ImportResult result = importer
					.importFXG(
							null,
							NamespaceUtils.createHelper(asProject.getProject())
									.getApplicationClassName(),
							FXGImporter.NormalizeOption.NormalizeAll, false, // bagcheck
							null, // zipParam
							FXGImporter.FileUndoOption.NoFileUndo, true, false, // addSelectionProtection
							false, // insetConstrainsForKids
							false, ImportManager.getAppWidth());

			// A non-OK import status becomes an UNEXPECTED failure.
			if (!result.status.isOK())
			{
				throw new CreateComponentCommands.CreateComponentException(CreateComponentCommands.CreateComponentException.FailureType.UNEXPECTED, "Failed to reimport FXG file");
			}

			IBaseMXMLModel sourceModel = DesignModelManager.getReadOnlyMXMLModel(tempFile);
			IStatefulMXMLModel sourceStModel = StatefulMXMLModelFactory.getStatefulModel(sourceModel);

			// Move the importer's instances into the real model and replace the FXG instance with them.
			newSelection = ReparentingManager.reparentItemsAndReplaceInstance(sourceStModel,
					((IInstanceHolder)sourceStModel.getRoot()).getInstances(), model, ci, ghc, false);
		}
		catch (Exception e)
		{
			e.printStackTrace();

			// Rethrow exception.
			if (e instanceof CreateComponentCommands.CreateComponentException)
			{
				throw (CreateComponentCommands.CreateComponentException)e;
			}
			else
			{
				throw new CreateComponentCommands.CreateComponentException(CreateComponentCommands.CreateComponentException.FailureType.UNEXPECTED, "Failed to break apart FXG asset", e);
			}
		}
		// The following updates the UI, even if we throw an exception.
		finally
		{
			// Cleanup failures here are logged, not thrown, so the selection update and
			// endUndoTransaction still run.
			ghc.dispose();

			// Delete the temp file.
			if (tempFile != null && tempFile.exists())
			{
				try
				{
					// force=true, then a depth-0 refresh so the workspace drops the file.
					tempFile.delete(true, null);
					tempFile.refreshLocal(0, null);
				}
				catch (CoreException e)
				{
					e.printStackTrace();
					GlobalLog.log("Break apart FXG: couldn't delete temp file");
				}
			}

			// Select what used to be the root of the FXG.
			WorkspaceManager.getInstance().setSelection(onscreenModel.getBaseModel(),
					ModelUtils.getBaseInstances(newSelection));

			// Close the undo transaction.
			ThermoUndoSystem.getInstance().endUndoTransaction();
		}
	}// end doBreakApartFXGAssetHelper()

	/**
	 * Returns the dotted package name of packageFolder relative to sourceFolder. The package folder must be a
	 * descendant of the source folder or an assertion error will occur.
	 */
	private String getPackageName(IContainer packageFolder, IContainer sourceFolder)
	{
		assert (this.isAncestorContainer(sourceFolder, packageFolder));
		IPath sourcePath = sourceFolder.getProjectRelativePath();
		IPath packagePath = packageFolder.getProjectRelativePath();
		// The leading segments shared with the source folder are stripped. For source "src" and
		// package folder "src/assets/graphics", the segments left are assets and graphics, giving
		// "assets.graphics". If both folders are equal, the result is an empty string.
		IPath packageSourceRelativePath = packagePath.removeFirstSegments(packagePath.matchingFirstSegments(sourcePath));

		String result = "";
		String pathSegment;
		for (String element : packageSourceRelativePath.segments())
		{
			pathSegment = element;

			if (result != "")
			{
				result += '.';
			}

			result += pathSegment;
		}
		return result;
	}

	/*
	* Returns the source container of the AS project that contains the given folder,
	* or null if the folder is not inside any of its source containers.
	*/
	private IContainer getParentSourceFolder(IActionScriptProject asProject, IContainer folder)
	{
		IContainer result = null;
		// The first source container in getSourceContainers() order that contains the folder wins.
		for (IContainer sourceFolder : asProject.getSourceContainers())
		{
			if (this.isAncestorContainer(sourceFolder, folder))
			{
				result = sourceFolder;
				break;
			}
		}
		return result;
	}

	/**
	* Checks whether the selected container is an ancestor to the item. Returns false if the containter is null.
	* Otherwise, checks whether the item eventually maps to the container by walking up the tree. Returns true if
	* it does, false if it doesn't.
	*
	* containter is the containter that may be an ancestor to the item
	*
	* item is the item whose ancestor is being evaluated
	*
	* returns true if the container is an ancestor of the item
	*/

	private boolean isAncestorContainer(IContainer container, IResource item)
	{
		//item can be null
		for (IResource itemParent = item; itemParent != null; itemParent = itemParent.getParent())
		{
			// A container counts as its own ancestor. A null container never matches, and a null
			// item returns false without looping.
			if (itemParent.equals(container))
			{
				return true;
			}
		}

		return false; //we have left this item's hierarchy without hitting the container
	}

	/**
	 * Deletes the file, if it exists.
	 */
	private void deleteFileIfExists(IPath filePath)
	{
		if (filePath != null)
		{
			File fxgFile = filePath.toFile();
			if (fxgFile.exists())
			{
				fxgFile.delete();
			}
		}
	}

	/**
	 * Determine whether the selection is one that can have its FXG asset broken apart.
	 */
	public boolean canBreakApartFXGAsset(List<? extends IInstance> selection)
	{
		// Exactly one selected item, and it must be an FXG instance.
		if (selection.size() != 1 || !ModelUtils.isFXGInstance(selection.get(0)))
		{
			return false; // only handling 1 component at a time
		}

		return true;
	}

	/**
	 * Returns the FXG file that references the given asset. Returns null if not found.
	 */
	public IFile getFXGFileReferencingAsset(IPath path)
	{
		// The first matching file in scan order is returned. That order is depth-first over the
		// folder's members().
		for (IFile fxgFile : getFXGFiles())
		{
			if (FXGReferenceFinder.hasReference(fxgFile, path))
			{
				return fxgFile;
			}
		}

		return null;
	}

	/**
	 * Returns a list of all FXG files in the project's imported assets folder. Returns an empty list if there are none.
	 */
	private List<IFile> getFXGFiles()
	{
		try
		{
			// A missing graphic assets folder, or a CoreException (which is logged), yields an
			// empty list rather than null.
			IFolder folder = ImportAsset.getAssetsFolder2(UIModel.getInstance().getCurrentProject(), ImportAsset.AssetType.GRAPHIC, false).folder;
			if (folder.exists())
			{
				return getFXGFiles(folder);
			}
			else
			{
				return new ArrayList<IFile>();
			}
		}
		catch (CoreException e)
		{
			GlobalLog.log("OptimizedGraphicCommands.getFXGFiles(): couldn't get FXG files", e);
			return new ArrayList<IFile>();
		}
	}

	/**
	 * Recursively scans the folder for FXG files and returns them as a list. Returns empty list if none found.
	 */
	private List<IFile> getFXGFiles(IContainer container) throws CoreException
	{
		List<IFile> result = new ArrayList<IFile>();

		for (IResource child : container.members())
		{
			if (child instanceof IContainer)
			{
				// Subfolders are scanned depth-first, and their files are added where the
				// subfolder is met.
				result.addAll(getFXGFiles((IContainer)child));
			}
			else if (child instanceof IFile)
			{
				String extension = child.getFullPath().getFileExtension();
				// The extension is compared in lower case, so "Graphic1.FXG" matches. Files
				// without an extension are skipped.
				if (extension != null && extension.toLowerCase().equals(FXG_FILE_EXTENSION))
				{
					result.add((IFile)child);
				}
			}
		}

		return result;
	}
}
