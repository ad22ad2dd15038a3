/*
 * Groups, ungroups and rasterizes the selected items of the current MXML design model, and answers
 * whether each of these is possible so the menu items can enable themselves. Grouping wraps the
 * selection in a new spark Group. Ungrouping moves each selected Group's children into the Group's
 * place and removes the Group. Rasterizing renders the selection, grouped first if there are
 * several items, to a PNG in the project's images asset folder, then replaces it with a
 * BitmapImage that embeds that file. Editing calls take an undo snapshot and open a transaction or
 * edit wrapper, end it in finally blocks, and select the resulting items.
 */
package com.adobe.thermo.graphics;

import com.adobe.flexbuilder.codemodel.common.IMXMLConstants;
import com.adobe.flexbuilder.designmodel.DesignModelSelection;
import com.adobe.flexbuilder.designmodel.IDesignItem;
import com.adobe.flexbuilder.designmodel.IDesignModel;
import com.adobe.flexbuilder.designmodel.ModelEditException;
import com.adobe.flexbuilder.mxmlmodel.IBaseComponentInstance;
import com.adobe.flexbuilder.mxmlmodel.IBaseMXMLItem;
import com.adobe.flexbuilder.mxmlmodel.IBaseMXMLModel;
import com.adobe.flexbuilder.mxmlmodel.IComponentInstance;
import com.adobe.flexbuilder.mxmlmodel.IDesignLayer;
import com.adobe.flexbuilder.mxmlmodel.IInstance;
import com.adobe.flexbuilder.mxmlmodel.IInstanceHolder;
import com.adobe.flexbuilder.mxmlmodel.IMXMLItem;
import com.adobe.flexbuilder.mxmlmodel.IMXMLModel;
import com.adobe.flexbuilder.mxmlmodel.ISelectionManager;
import com.adobe.flexbuilder.mxmlmodel.ModelUtils;
import com.adobe.flexbuilder.mxmlmodel.states.IStatefulComponentInstance;
import com.adobe.flexbuilder.mxmlmodel.states.IStatefulMXMLModel;
import com.adobe.flexbuilder.project.FlexProjectManager;
import com.adobe.flexbuilder.project.actionscript.IActionScriptProject;
import com.adobe.flexbuilder.util.CollectionsUtil;
import com.adobe.flexbuilder.util.logging.GlobalLog;
import com.adobe.flexide.designitems.surface.Commander;
import com.adobe.flexide.designitems.surface.DesignCommander;
import com.adobe.flexide.designitems.utils.ItemUtils;
import com.adobe.flexide.fcproject.FCConstraintChecker;
import com.adobe.flexide.fcproject.FCFilenames;
import com.adobe.thermo.Activator;
import com.adobe.thermo.UI;
import com.adobe.thermo.core.Command;
import com.adobe.thermo.core.RemoteFunction;
import com.adobe.thermo.core.importrepair.ImportRepairToken;
import com.adobe.thermo.core.remoteobject.IRemoteObjectImplementation;
import com.adobe.thermo.core.workspace.WorkspaceManager;
import com.adobe.thermo.exportfxg.ExportUtils;
import com.adobe.thermo.geometry.ConstraintHeuristics;
import com.adobe.thermo.geometry.DocumentEditWrapper;
import com.adobe.thermo.geometry.GeometryBatch;
import com.adobe.thermo.geometry.GeometryHelperCache;
import com.adobe.thermo.geometry.ManagedLayouts;
import com.adobe.thermo.geometry.PrivateDesignSurface;
import com.adobe.thermo.importnativeartwork.importer.ImportAsset;
import com.adobe.thermo.interfaces.NameUtilsInterface;
import com.adobe.thermo.modelmanipulation.MXMLModelManipulations;
import com.adobe.thermo.modelmanipulation.ProjectFixer;
import com.adobe.thermo.modelmanipulation.ReparentingManager;
import com.adobe.thermo.models.UIModel;
import com.adobe.thermo.undo.ThermoUndoFileAndDocManager;
import com.adobe.thermo.undo.ThermoUndoSystem;
import com.adobe.thermo.utils.FolderCreationResults;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;

public class GraphicsCommands implements IRemoteObjectImplementation
{
	
	public static GraphicsCommands getInstance() {
		return _instance;	
	}

	/**
	 * Created eagerly when the class initializes; with the private constructor, getInstance is the
	 * only way to reach it.
	 */
	private static GraphicsCommands _instance = new GraphicsCommands();
	private GraphicsCommands() {}
	
	@Command
	@RemoteFunction
	public void groupGraphics() {
		// Groups the group-selection of the current model; a ModelEditException is logged as fatal
		// here and not passed on to the caller.
		IStatefulMXMLModel model = UIModel.getInstance().getCurrentMXMLModel();
		try {
			group(model, WorkspaceManager.getSelectionManager(model).getSelectionForGroup());
			
		} catch (ModelEditException e) {
			GlobalLog.logFatal("Error during group", e);		
		}
	}
	
	@Command
	@RemoteFunction
	public void unGroupGraphics() {
		// Reads the current model and lets unGroup fetch and filter the selection itself.
		unGroup(UIModel.getInstance().getCurrentMXMLModel());
	}
	
	/**
	 * Returns null for an empty selection. Otherwise it holds UI updates, takes the undo snapshot
	 * and opens a "group" transaction, then does the geometry work. The finally block ends the
	 * transaction and releases updates even when groupGeometryOnly throws, and the exception still
	 * reaches the caller.
	 */
	public IComponentInstance group(final IStatefulMXMLModel model, List<? extends IInstance> selection) throws ModelEditException {
	    IComponentInstance newGroup = null;
	    
	    // Returning before holdUpdates means there is no releaseUpdates to balance.
	    if(selection.size() == 0) {
	    	return newGroup;
	    }
	    
	    UI.holdUpdates();
		ThermoUndoSystem.getInstance().takeBeforeSnapshot(); 
        ThermoUndoSystem.getInstance().beginUndoTransaction("group");
        
	    // The selection is emptied before the selected items are moved into the new group, and is
	    // set to the group only once it exists.
	    WorkspaceManager.getInstance().clearSelection(model);
	    
	    try {
		    newGroup = groupGeometryOnly(model, selection);
		    WorkspaceManager.getInstance().setSelection(model, newGroup);
	    	return newGroup;
	    	
		} finally {
			ThermoUndoSystem.getInstance().endUndoTransaction();
			UI.releaseUpdates();
		}
	}
	    
	/**
	 * Opens no undo transaction and holds no UI updates of its own, so callers wrap it (group and
	 * rasterize both do). It creates a spark Group in place of the selection, moves the
	 * selection's base instances into the group's base holder with a wrap operation, and returns
	 * the stateful new instance.
	 */
	public IComponentInstance groupGeometryOnly(final IStatefulMXMLModel model, List<? extends IInstance> selection) throws ModelEditException {
		MXMLModelManipulations.CreateInstanceResult result = MXMLModelManipulations.getInstance().createInstanceForReplace(
				model, "spark.components.Group", selection, false, false, null);

		// No geometry helper cache is passed, and no geometry batch is expected back; rasterize
		// passes a cache and asserts the opposite.
		assert (result.geometryBatch == null);
		IInstanceHolder baseNewGroup = (IInstanceHolder)model.getBaseItem(result.newInstance);
		// Prepares the holder so an insertion position can be read from it on the next line, where
		// the reparented items go.
		baseNewGroup.makeInsertionPosition();
		ReparentingManager.reparentWithinModel(
				model, ModelUtils.getBaseInstances(selection), baseNewGroup.getInsertionPosition(2), 
				ReparentingManager.ReparentOperation.wrap);
		
		// Clear the transform offsets on the new group in all states
		IComponentInstance newGroup = (IComponentInstance)baseNewGroup;
		newGroup.setPropertyInAllStates("transformX", (String)null);
		newGroup.setPropertyInAllStates("transformY", (String)null);
		
		return result.newInstance;
	}
	    
	/**
	 * An empty selection, an item with no parent item, or an IDesignLayer makes the answer false;
	 * for example a selection of a layer and a rectangle stops at the layer. The model argument is
	 * not read.
	 */
	public boolean canGroup(final IMXMLModel model, List<? extends IInstance> selection) {
		if(selection.size() == 0) {
			return false;
		}
		
		boolean result = true;
		for(final IDesignItem item: selection) {
			if(item.getParentItem() == null) {
				result = false;
				break;
			}
			
	    	if(item instanceof IDesignLayer) {
	    		result = false;
	    		break;
	    	}
		}
		
		return result;
	}

	/**
	 * ProjectFixer is asked to confirm before anything changes; a null token stops the ungroup, as
	 * in rasterize. A non-null token is repaired in the finally block even if doUnGroup throws.
	 */
	public void unGroup(final IStatefulMXMLModel model) {
		final IBaseMXMLModel baseModel = model.getBaseModel();
		ISelectionManager sm = WorkspaceManager.getSelectionManager(model);
		List<? extends IInstance> selection = sm.getSelectionForGroup();
		List<? extends IInstance> baseSelection = ModelUtils.getBaseInstances(selection);
		ImportRepairToken token = ProjectFixer.getInstance().confirmDeletionAndReparent(baseModel, baseSelection, false);
		if(token != null) {
			try {
				doUnGroup(model, baseModel, baseSelection);
			} finally {
				token.repair();
			}
		}
	}
	
	/**
	 * Only items that pass canUngroupItem are processed. For each Group its children are recorded,
	 * moved to the Group's position with an unwrap operation, and then the Group is removed. UI
	 * updates are held around the undo transaction, which is ended before updates are released.
	 */
	private void doUnGroup(final IStatefulMXMLModel model, final IBaseMXMLModel baseModel, List<? extends IInstance> baseSelection) {
        /*
         * Keep only the selected items that can be ungrouped
		 */
		baseSelection = CollectionsUtil.filter(baseSelection, new CollectionsUtil.IFilterFunction<IInstance>() {
			public boolean include(final IInstance item) {
				return GraphicsCommands.this.canUngroupItem(item); 
			}
		});
        // Returns before any snapshot or transaction when no selected item is an ungroupable
        // Group.
        if(baseSelection.size() == 0) {
        	return;
        }
        
        ThermoUndoSystem.getInstance().takeBeforeSnapshot();
        UI.holdUpdates();
        try {
    		ThermoUndoSystem.getInstance().beginUndoTransaction("unGroup");
    		try {
    	        List<IInstance> ungroupedBaseItems = new ArrayList<IInstance>();
    	        try {
    	
    	        	WorkspaceManager.getInstance().clearSelection(baseModel);
    	        	
    	            for (IDesignItem baseGroup : baseSelection) {
    	                // Unwrap/unpack the group
    	                IBaseComponentInstance baseCi = (IBaseComponentInstance) baseGroup;
    	                IInstanceHolder baseIh = (IInstanceHolder)baseGroup;
    	                
    	                // The visitor keeps no state, so a fresh one per group is enough; it
    	                // prepares managed layouts before the children move.
    	                ReparentingManager.IReparentItemsStateVisitor visitor = new ManagedGroupCleanup();
    	                // The children are read before reparenting, while they are still the
    	                // group's instances; the list drives the selection set in the finally
    	                // block.
    	                ungroupedBaseItems.addAll(baseIh.getInstances());
    	                ReparentingManager.reparentWithinModel(baseModel, baseIh.getInstances(), baseCi.getPosition(1), ReparentingManager.ReparentOperation.unwrap, visitor);
    	                
    	                // The group is removed only if the model still holds it after its children
    	                // have been moved out.
    	                if (baseModel.contains(baseCi)) {
    	                    baseCi.remove();
    	                }
    	            }
    	        }
    	        catch (ModelEditException e) {
    	            // A failure stops the loop; groups already unwrapped stay that way, and the
    	            // finally block still selects the children collected so far.
    	            Activator.log("Error during ungroup", e);
    	        } finally {
    	        	// Select the items that were taken out of their groups.
    	        	WorkspaceManager.getSelectionManager(model).set(ungroupedBaseItems);
    	        }
    		} finally {
    			ThermoUndoSystem.getInstance().endUndoTransaction();
    		}
        } finally {
        	UI.releaseUpdates();
        }
    }
	
    /**
     * Finds the Group being unwrapped as the layout parent of the first item about to be moved. If
     * that Group has a managed layout, it prepares the layout with the same geometry helper cache
     * the reparenting uses. An empty item list does nothing.
     */
    private static class ManagedGroupCleanup implements ReparentingManager.IReparentItemsStateVisitor {
    	public void beforeReparent(List<IComponentInstance> statefulVisualItems, GeometryHelperCache ghc) throws ModelEditException {
    		if(statefulVisualItems.size() == 0) {
    			return;
    		}
    		
    		IStatefulComponentInstance group = (IStatefulComponentInstance) ModelUtils.getLayoutParent(statefulVisualItems.get(0));
    		assert(group.isInstanceOf("spark.components.Group"));  // Should be a group for managed layout ...
    		
    		if(FCConstraintChecker.hasManagedLayout(group)) {
    			ManagedLayouts.prepForUngroup(group, ghc);
    		}
    	} 	
    }
    
    /**
     * True as soon as one selected item can be ungrouped, matching doUnGroup, which drops the
     * rest; an empty selection gives false.
     */
    public boolean canUngroup(final IMXMLModel model, List<? extends IInstance> selection) {
    	for(final IDesignItem item: selection) {
	    	if(canUngroupItem(item)) {
	    		return true;
	    	}
    	}
    	
    	return false;
    }
    
    /**
	 * Put a designation object on top of a graphic, and the graphic
	 * should be clipped by it.
	 */
	public void maskObject(final IStatefulMXMLModel model, DesignModelSelection maskSelection, DesignModelSelection contentSelection, String maskType) {
		assert(false):"Disabled for alpha";
		
	}
	
	/**
	 * Unmask the object
	 */
	public void unMaskObject(final IStatefulMXMLModel model, DesignModelSelection maskedObjectSelection) {
		assert(false):"Disabled for alpha";
	}
	
	// =============== Various tests for ui support
	
	private boolean canUngroupItem(final IDesignItem item) {
        // An item qualifies only if it is not the model's root, is both an IComponentInstance and
        // an IInstanceHolder, and its class is exactly spark.components.Group. The check compares
        // getAsClass for equality, so a subclass of Group fails here, while canRasterize accepts
        // one through isInstanceOf.
        if(item == item.getDesignModel().getRootItem()) {
            return false;
        }
        
        if(!(item instanceof IComponentInstance)) {
            return false;
        }
        
        if(!(item instanceof IInstanceHolder)) {
            return false;
        }
        
        if(!"spark.components.Group".equals(((IComponentInstance)item).getAsClass())) {
            return false;
        }
        
        // Todo: Check if locked layout.

        return true;
	}
		
	// ================= Rasterize Code
	
	public void rasterize() {
        IStatefulMXMLModel model = UIModel.getInstance().getCurrentMXMLModel();        
        // Rasterize uses the artboard selection, whereas group and ungroup use the group
        // selection.
        rasterize(model, WorkspaceManager.getSelectionManager(model).getSelectionForArtboard());
	}	
	
    /**
     * Walks up from the item's parent, not the item itself, and returns true at the first
     * component-instance ancestor with any rotation value. For example, a rectangle inside a Group
     * with rotation "45" gives true.
     */
    private boolean hasRotatedAncestor(IMXMLItem item) {
        IMXMLItem parent = item.getParent();
        while(parent != null) {
            if(parent instanceof IComponentInstance) {
                IComponentInstance ci = (IComponentInstance)parent;
                if(ci.getPropertyStringValue("rotation") != null) {
                    return true;
                }
            }
            parent = parent.getParent();
        }
        
        return false;
    }
	
	/**
	 * Runs inside a DocumentEditWrapper over the base items for all states, with UI updates held.
	 * Any exception is logged and swallowed. The finally block ends the wrapper, disposes the
	 * temporary surface and repairs the token.
	 */
	private void rasterize(IStatefulMXMLModel model, List<? extends IInstance> selection) {
	    
		List<? extends IInstance> baseItems = ModelUtils.getBaseInstances(selection);
		ImportRepairToken token = ProjectFixer.getInstance().confirmDeletionAndReparent(model.getBaseModel(), baseItems, true);
		
		// Returns before the snapshot or wrapper are started, so nothing needs to be ended.
		if(token == null) { // User selected to cancel
			return;
		}
		
		ThermoUndoSystem.getInstance().takeBeforeSnapshot();
		PrivateDesignSurface rasterizeSurface = null;
		DocumentEditWrapper documentEditWrapper = DocumentEditWrapper.beginForBaseItems(
				model, CollectionsUtil.cast(baseItems, IBaseMXMLItem.class), GeometryBatch.States.all, "rasterize", DocumentEditWrapper.UIUpdates.hold);
	
		try 
		{
		    // Clear the selection
		    WorkspaceManager.getSelectionManager(model).clear();

		    IComponentInstance originalItem;
		    boolean createdGroup = false;
		    // One item is rasterized directly. Several items are first wrapped in a new Group so
		    // that a single image covers them. createdGroup is passed on to the replace calls, and
		    // it also makes the filename fall back to RasterizedItems.
		    if(selection.size() == 1) {
		        originalItem = (IComponentInstance)selection.get(0);
		    } else {
		        originalItem = groupGeometryOnly(model, selection);
		        createdGroup = true;
		    }
		    
		    IComponentInstance itemToRasterize;
            ConstraintHeuristics.ConstraintHeuristicsRecord constraintInfo = null;
            
		    // Under a rotated ancestor the item is copied into a temporary model shown on a
		    // private surface, and the image and constraint information come from that copy.
		    // Otherwise the constraints are analyzed in place.
		    if(hasRotatedAncestor(originalItem)) {
		        // We will copy the item into its own surface for correct bounds computation
		        
		        IStatefulMXMLModel tempStModel = ReparentingManager.createEmptyTempModel(model.getContext().getProject());
		        // Whether the temporary model's base is resizable decides how the copy treats its
		        // wrapper as a constraint container.
		        boolean wrapperIsConstraintContainer = ItemUtils.isResizable(tempStModel.getBaseModel());
		        ReparentingManager.CopyItemsResult copyResult = ReparentingManager.copyItemsIntoModel(model, Collections.singletonList(originalItem), tempStModel, 
		                documentEditWrapper.geometryHelperCache(), wrapperIsConstraintContainer);
		        // One item is copied, so exactly one copy is expected back.
		        assert(copyResult.items.size() == 1);
		        itemToRasterize = (IComponentInstance)copyResult.items.get(0);
		        constraintInfo = copyResult.constraintInfo;
		        
		        rasterizeSurface = new PrivateDesignSurface(tempStModel, "Rasterize", false, null);
		        // Waits for the surface to finish updating before exporting; its commander is
		        // passed to createImageOfItem, and the surface is disposed in the finally block.
		        rasterizeSurface.waitForUpdateComplete();
		        
		    } else {
		        itemToRasterize = originalItem;
		        constraintInfo = ConstraintHeuristics.analyzeAndPrepWrap(Collections.singletonList(originalItem), 
	                    documentEditWrapper.geometryHelperCache().getGeometryHelper(originalItem.getModel()), true, false);
		    }
		
		    // The asset root folder is ensured before the images folder inside it. Folder creation
		    // is made undoable only for folders this call created, so undo leaves existing folders
		    // in place.
		    FolderCreationResults rootFolderInfo = ImportAsset.getAssetsFolder2(model.getContext().getProject(), ImportAsset.AssetType.ROOT);
            if (rootFolderInfo.wasCreated) {
                ThermoUndoFileAndDocManager.getInstance().makeFolderAdditionUndoable(rootFolderInfo.folder);
            }

		    FolderCreationResults imagesFolderInfo = ImportAsset.getAssetsFolder2(model.getContext().getProject(), ImportAsset.AssetType.IMAGE);
		    if(imagesFolderInfo.wasCreated) {
		        ThermoUndoFileAndDocManager.getInstance().makeFolderAdditionUndoable(imagesFolderInfo.folder);
		    }

		    String defaultName = "RasterizedItems";
	        String extension = "png";
	        // For a single item named "logo", generateUniqueFilename gets "logo", the fallback
	        // "RasterizedItems", the "png" extension and the images folder. addFileExtension then
	        // appends ".png" to the name it returns.
	        String baseName = createdGroup ? null : NameUtilsInterface.getInstance().friendlyName(originalItem);
            if(baseName == null || baseName.length() == 0) {
                baseName = defaultName;
            }
	        String filename = FCFilenames.generateUniqueFilename(baseName, defaultName, extension, null, imagesFolderInfo.folder);
	        IFile outputFile = imagesFolderInfo.folder.getFile(new Path(filename).addFileExtension(extension));
	        
	        // Create the Image File
			DesignCommander commander = rasterizeSurface == null ? null : rasterizeSurface.getSurface().getCommander();
	        ExportUtils.ItemImageResult imageInfo = ExportUtils.createImageOfItem(itemToRasterize, null, outputFile.getLocation(), true, true, true, true, commander);
	        // The image is written to the file's file-system location, so the workspace is
	        // refreshed for that one file before the undo for it is registered.
	        outputFile.refreshLocal(IResource.DEPTH_ZERO, null /* IProgressMonitor */);
	
	        // Put in an undo operation for any files created
	        ThermoUndoFileAndDocManager.getInstance().makeFileAdditionUndoable(outputFile);
	
	        // Rounds the image offsets to whole numbers with Math.round, where halves go up: 3.5
	        // becomes 4 and -2.5 becomes -2. The rounded offsets place the new BitmapImage.
	        imageInfo.offsetX = Math.round(imageInfo.offsetX);
	        imageInfo.offsetY = Math.round(imageInfo.offsetY);
	        
	        // Create new BitmapImage instance
	        MXMLModelManipulations.CreateInstanceResult result = MXMLModelManipulations.getInstance().createInstanceForReplace(
	                model, "spark.primitives.BitmapImage", Collections.singletonList(originalItem), createdGroup, true, 
	                documentEditWrapper.geometryHelperCache());
	        IStatefulComponentInstance newInstance = result.newInstance;
	            
	        assert(result.geometryBatch != null);
	        
	        // Create Location for rasterized image using quoted path
	        IActionScriptProject asProject = FlexProjectManager.getActionScriptOrFlexProject(model.getContext().getProject());
	        // makeAbsolute adds a leading slash; a source-relative path of assets/images/logo.png
	        // becomes the source @Embed('/assets/images/logo.png').
	        IPath relativeBitmapPath = asProject.makeSourceRelativePath(outputFile).makeAbsolute();
	            
	        // Setup the BitmapImage component
	        IBaseComponentInstance baseNewInstance = (IBaseComponentInstance)model.getBaseItem(newInstance);
	        baseNewInstance.setProperty("source", "@Embed('" + relativeBitmapPath.toString() + "')");
	        baseNewInstance.setProperty("smooth", IMXMLConstants.TRUE);
	            
	        // Copy properties (and replace old component instance with new instance)
		    ReparentingManager.replaceItemsWithInstance(model, Collections.singletonList(originalItem), newInstance,
		            constraintInfo, documentEditWrapper.geometryHelperCache(), createdGroup,
		            new Commander.DoublePoint(imageInfo.offsetX, imageInfo.offsetY),
		            true, result.geometryBatch);
	            
	        // Select the new item
		    WorkspaceManager.getSelectionManager(model).set(newInstance);
		    
		
		} catch (Exception e) {
		    GlobalLog.log("GraphicsCommands.rasterize(): error during rasterization", e);
		    
		} finally { 
			// Ends the edit wrapper without normalizing groups; because it runs in finally, the UI
			// updates held by the wrapper are released even after an error.
			documentEditWrapper.end(GeometryBatch.NormalizeGroups.no);
			if(rasterizeSurface != null) {
				rasterizeSurface.dispose();
			}
			if(token != null) {
				token.repair();
			}
		}
	}
	
	/**
	 * Every selected instance, and whatever ModelUtils.visitInstances visits under it, must pass
	 * the visitor. An item passes only if it is a component instance of one of the five listed
	 * classes, has no component definition, and is not an assigned part. An empty selection is
	 * rejected, and the first instance whose visit returns false makes the whole answer false.
	 */
	public boolean canRasterize(List<? extends IInstance> selection) {
	    
	    if(selection.size() == 0) {
	        return false;
	    }
	    IDesignModel.IDesignModelVisitorInterruptible visitor = new IDesignModel.IDesignModelVisitorInterruptible() {
            public boolean visit(IDesignItem item) {
	            if(!(item instanceof IComponentInstance)) {
	                return false;
	            }
	            IComponentInstance ci = (IComponentInstance)item;
	            
	            if(!ci.isInstanceOf("spark.primitives.supportClasses.GraphicElement") &&
	               !ci.isInstanceOf("spark.primitives.BitmapImage") &&
	               !ci.isInstanceOf("spark.components.RichText") &&
	               !ci.isInstanceOf("spark.components.Group") &&
	               !ci.isInstanceOf("spark.core.SpriteVisualElement"))
	            {
	                
	                return false;
	            }
	            
	            // Check for skins
	            if(ci.getComponentDefinition() != null) {
	                return false;
	            }
	            
	            // Check for children of skinnable container
	            if(ModelUtils.isAssignedPart((IMXMLItem)item)) {
	                return false;
	            }
	            
	            return true;
	        }
	    };
	    	    
	    for(IInstance instance : selection) {
	        if(!ModelUtils.visitInstances(instance, visitor)) {
	            return false;
	        }
	    }
	    
	    return true;
	}
}
