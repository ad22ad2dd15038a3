package com.adobe.thermo.library;

import com.adobe.flexbuilder.codemodel.common.CMFactory;
import com.adobe.flexbuilder.codemodel.definitions.IClass;
import com.adobe.flexbuilder.designmodel.ModelEditException;
import com.adobe.flexbuilder.mxmlmodel.IBaseComponentInstance;
import com.adobe.flexbuilder.mxmlmodel.IBaseMXMLItem;
import com.adobe.flexbuilder.mxmlmodel.IComponentInstance;
import com.adobe.flexbuilder.mxmlmodel.IInstance;
import com.adobe.flexbuilder.mxmlmodel.ModelUtils;
import com.adobe.flexbuilder.mxmlmodel.states.IStatefulComponentInstance;
import com.adobe.flexbuilder.mxmlmodel.states.IStatefulMXMLModel;
import com.adobe.flexbuilder.util.CollectionsUtil;
import com.adobe.flexbuilder.util.logging.GlobalLog;
import com.adobe.flexide.designitems.utils.FloatRectangle;
import com.adobe.flexide.fcproject.FCConstraintChecker;
import com.adobe.thermo.core.flashviews.FlexAlert;
import com.adobe.thermo.core.flashviews.FlexDialogResultHandler;
import com.adobe.thermo.core.importrepair.ImportRepairToken;
import com.adobe.thermo.core.workspace.WorkspaceManager;
import com.adobe.thermo.geometry.ConstraintHeuristics;
import com.adobe.thermo.geometry.CrossStateGeometry;
import com.adobe.thermo.geometry.DocumentEditWrapper;
import com.adobe.thermo.geometry.GeometryBatch;
import com.adobe.thermo.geometry.GeometryHelperCache;
import com.adobe.thermo.geometry.IGeometryHelper;
import com.adobe.thermo.importnativeartwork.importer.ImportDefs;
import com.adobe.thermo.modelmanipulation.MXMLModelManipulations;
import com.adobe.thermo.modelmanipulation.ProjectFixer;
import com.adobe.thermo.modelmanipulation.ReparentingManager;
import com.adobe.thermo.modelquery.CodeModelQueries;
import com.adobe.thermo.models.UIModel;
import com.adobe.thermo.project.SkinnableComponentManager;
import com.adobe.thermo.utils.CodeModelUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.Path;

public class ReplaceCommands {

	//
	// Singleton
	//
	
	private static ReplaceCommands _instance = new ReplaceCommands();
	/**
	 * A private constructor keeps the one shared instance.
	 */
	private ReplaceCommands() { }
	public static ReplaceCommands getInstance() { return _instance; }
	

	//
	// Replace behavior and helper information
	//
	
	private enum ReplaceWithAssetMethod { INSTANCE_SWAP, PROPERTY_SWAP, CLASS_SWAP, NONE };

	// Default helper: replaces the selection with a new instance of the target class.
	private static class DefaultComponentSwapHelper implements IInstanceSwapHelper {
		private String _fromTag;
		private String _toTag;
		Map<String,String> _properties;
		
		public DefaultComponentSwapHelper(String fromTag, String toTag, Map<String,String> properties) { 
			_fromTag = fromTag;
			_toTag = toTag;
			_properties = properties;
		}
		
		public String fromTagClass() { return _fromTag; }
		public String toTagClass() { return _toTag; }
		public ReplaceWithAssetMethod getReplaceMethod() { return ReplaceWithAssetMethod.INSTANCE_SWAP; }
		public boolean isResizable() { return LibraryCommands.getInstance().isResizable(toTagClass()); } 
		public Filters.ITypeFilter getSmartFilter() { return null; }

        public MXMLModelManipulations.CreateInstanceResult newInstance(IStatefulMXMLModel model, List<? extends IInstance> items, GeometryHelperCache ghc) { 
        	// The source path is processed for the target tag before the instance is created.
        	String skinClass = _properties.get("skinClass");
        	String sourceProperty = _properties.get("source");
        	sourceProperty = LibraryCommands.getInstance().processSourcePath(_toTag, sourceProperty, true);
        	
    		MXMLModelManipulations.CreateInstanceResult result;
    		result = LibraryCommands.getInstance().createItemForReplace(model, toTagClass(), skinClass, sourceProperty, items, false, ghc);
    		return result;
        }
	}

	// Supports the skinnable sub-case of the default helper by doing property-based replace.
	private static class SkinnableComponentSwapHelper extends DefaultComponentSwapHelper implements IPropertySwapHelper {
		protected String _skinClass;
		protected boolean _smartSwap;
		
		public SkinnableComponentSwapHelper(String fromTag, String toTag, Map<String,String> properties) {
			super(fromTag, toTag, properties);

			assert(SkinnableComponentManager.getInstance().isCatalystSkinnableComponent(UIModel.getInstance().getCurrentProject(), toTag));
			
			_skinClass = properties.get("skinClass");
	        // Smart swap requires the same class on both sides; spark.components.List is always
	        // excluded and falls back to an instance swap, even when replaced with itself.
	        _smartSwap = fromTag.equals(toTag) && !"spark.components.List".equals(fromTag);
		}
	
		/**
		 * Resizability depends on the skin class, not on the host component class.
		 */
		public boolean isResizable() { return LibraryCommands.getInstance().isResizable(_skinClass); }
		public ReplaceWithAssetMethod getReplaceMethod() { return _smartSwap ? ReplaceWithAssetMethod.PROPERTY_SWAP : ReplaceWithAssetMethod.INSTANCE_SWAP; }
		public Filters.ITypeFilter getSmartFilter() {
			// A smart swap only offers skins for the same component class.
			return _smartSwap ? new Filters.CustomSkinFilter(Collections.singletonList(toTagClass())) : null;
		}
		
		public String propertyName() { return "skinClass"; }
		public String newValue() { return _skinClass; }
	}

	// Supports the non-skinnable sub-case of the default helper by doing property-based replace.
	private static class SourceComponentSwapHelper extends DefaultComponentSwapHelper implements IPropertySwapHelper {
		protected String _sourceProperty;
		protected boolean _smartSwap;
		
		public SourceComponentSwapHelper(String fromTag, String toTag, Map<String,String> properties) {
			super(fromTag, toTag, properties);

			_sourceProperty = properties.get("source");
			_smartSwap = useSmartSwap(fromTag, toTag);
		}

		private boolean useSmartSwap(String fromTag, String toTag) {
			if (fromTag == null || toTag == null)
				return false;
			
			if (fromTag.equals(toTag))
				return true;

			// The special case of different classes with identical 'source' properties
			if (	("spark.components.VideoPlayer".equals(fromTag) && "spark.components.VideoDisplay".equals(toTag)) 
				|| 	("spark.components.VideoDisplay".equals(fromTag) && "spark.components.VideoPlayer".equals(toTag)))
				return true;
			
			return false;
		}
		
		public ReplaceWithAssetMethod getReplaceMethod() { 
			return _smartSwap ? ReplaceWithAssetMethod.PROPERTY_SWAP : ReplaceWithAssetMethod.INSTANCE_SWAP; 
		}
		
		public Filters.ITypeFilter getSmartFilter() {
			if (_smartSwap) {
				// The filter offers the media type of the current class, so the source is replaced
				// with the same kind of content.
				if (fromTagClass().equals("spark.primitives.BitmapImage")) {
					return new Filters.FileTypeFilter(ImportDefs.imageFileTypes);
				} else if (fromTagClass().equals("mx.controls.MovieClipSWFLoader")) {
					return new Filters.FileTypeFilter("swf");
				} else if (fromTagClass().equals("spark.components.VideoDisplay") ||
						   fromTagClass().equals("spark.components.VideoPlayer")) {
					return new Filters.FileTypeFilter(ImportDefs.videoFileTypes);
				}
			}
			return null;
		}

		public String propertyName() { return "source"; }
		public String newValue() { return LibraryCommands.getInstance().processSourcePath(toTagClass(), _sourceProperty, true);}
	}

	
	//
	// Replace action handlers
	//

	private IInstanceSwapHelper getReplaceHelper(List<? extends IInstance> items, String toTag, Map<String,String> properties) {
		
		// No selection or no target gives no helper. A multi-selection or a non-component item
		// gets a default helper with a null source tag, so it always does an instance swap.
		if (items == null || items.size() == 0 || toTag == null) {	
			return null;
		} else if (items.size() > 1 || !(items.get(0) instanceof IComponentInstance)) {
			return new DefaultComponentSwapHelper(null, toTag, properties);
		}

		IComponentInstance compInstance = (IComponentInstance) items.get(0);
		String fromTag = compInstance.getAsClass();
		
		// A component without a class gets no helper, so it cannot be replaced.
		if (fromTag == null)
			return null;
		
		// The skinnable check runs before the source-based types, so a skinnable target always
		// gets the skin helper, whatever its class.
		if (SkinnableComponentManager.getInstance().isCatalystSkinnableComponent(UIModel.getInstance().getCurrentProject(), toTag))
			return new SkinnableComponentSwapHelper(fromTag, toTag, properties);
						
		if (toTag.equals("spark.primitives.BitmapImage") || 
			toTag.equals("spark.components.VideoDisplay") || 
			toTag.equals("spark.components.VideoPlayer") ||
			toTag.equals("mx.controls.MovieClipSWFLoader")) {
			return new SourceComponentSwapHelper(fromTag, toTag, properties);
		}
			
		return new DefaultComponentSwapHelper(fromTag, toTag, properties);
	}
	
	private ReplaceWithAssetMethod computeReplaceWithAssetMethod(List<? extends IInstance> items, boolean useSmartReplace) {
		if (items == null || items.size() == 0)
			return ReplaceWithAssetMethod.NONE;
		
		// Multiple items, or smart replace turned off, always leads to an instance swap.
		if (items.size() == 1 && useSmartReplace && items.get(0) instanceof IComponentInstance) {
			IComponentInstance instance = (IComponentInstance) items.get(0);
			String qName = instance.getAsClass();
			// Asking for a helper with the item's own class and no properties tests whether a
			// same-class property swap is possible. For example, a single BitmapImage gives a
			// source helper with matching tags, so the result is PROPERTY_SWAP.
			IInstanceSwapHelper helper = getReplaceHelper(items, qName, new HashMap<String,String>());
			if (helper == null)
				return ReplaceWithAssetMethod.NONE;
			return helper.getReplaceMethod();
			
		} else {
			/* must do a swap of unrelated component instead */
			return ReplaceWithAssetMethod.INSTANCE_SWAP;
		}
	}
	
	public boolean canReplaceItemsWithAsset(List<? extends IInstance> items) {
		
		if (items == null)
			return false;

		// Compute replace methods
		ReplaceWithAssetMethod method = computeReplaceWithAssetMethod(items, true);				
		
		// Skin parts must be replaced using the property method
		for (IInstance instance : items) {
			if (instance instanceof IComponentInstance) {
				IComponentInstance compInstance = (IComponentInstance)instance;
				// The first skin part found decides the result. It must be replaced by changing a
				// property or class, because an instance swap would not work for it.
				if (SkinnableComponentManager.getInstance().isSkinPart(compInstance)) {
					if (method != ReplaceWithAssetMethod.PROPERTY_SWAP && method != ReplaceWithAssetMethod.CLASS_SWAP)
						return false;
					return true;
				}
			}
		}
		
		// Non-skin part requires some replace method
		if (method == ReplaceWithAssetMethod.NONE)
			return false;
				
		return true;
	}
	
	public void replaceSelectionWithAsset() {
		
		Filters.ITypeFilter filter = null;
		IStatefulMXMLModel model = UIModel.getInstance().getCurrentMXMLModel();
		List<? extends IInstance> items = WorkspaceManager.getSelectionManager(model).getSelectionForArtboard();
		
		// Try to get a smart filter from the component if possible
		if (items.size() == 1 && items.get(0) instanceof IComponentInstance) {
			IComponentInstance instance = (IComponentInstance)items.get(0);
			if (SkinnableComponentManager.getInstance().isSkinPart(instance)) {
				// Only a single selected skin part gets a filter limited to the matching
				// replacements.
				filter = getReplaceHelper(items, instance.getAsClass(), new HashMap<String,String>()).getSmartFilter();
			}
		}
			
		// If there's no smart filter, provide a filter to select any of the supported replace-types
		if (filter == null) {
			List<Filters.ITypeFilter> filters = new ArrayList<Filters.ITypeFilter>();
			filters.add(new Filters.FileTypeFilter(ImportDefs.imageFileTypes));
			filters.add(new Filters.FileTypeFilter(ImportDefs.videoFileTypes));
			filters.add(new Filters.FileTypeFilter("swf"));
			filters.add(new Filters.CustomComponentFilter());
			filters.add(new Filters.CustomSkinFilter(null));
			filters.add(new Filters.OptimizedGraphicFilter());
			
			filter = new Filters.CompoundFilter(filters);
		}
		
		// User selects an asset
		FlexDialogResultHandler resultHandler = LibraryCommands.getInstance().selectAssetWithFilter(null, filter, null);
	    Map<String,Object> resultData = resultHandler.getData();

	    // Check whether the dialog was actually closed via the OK button
		if (!resultHandler.getDismisser().equals(FlexAlert.DismisserId.OK.getFlashId()))
			return;

		String selectedPath = null;
		String selectedClass = null;
		
		if (resultData != null) {
			selectedPath = (String) resultData.get("path");
			selectedClass = (String) resultData.get("asClass");
		}
	
		// Sanity check - one of these two strings must have a meaningful value 
		//      else, we shouldn't have gotten here
		assert(selectedPath != null || selectedClass != null);
		
		// Put together a default component to insert, but let the helper worry
		//      about any program-specific processing.
		String tagToInsert = null;
		String skinProperty = null;
		String sourceProperty = null;
		
		if (selectedClass != null) {
			
			// Code model queries are made while holding its lock.
			synchronized (CMFactory.getLockObject()) {

				IClass skinClass = CodeModelQueries.getInstance().getCodeModelClassByName(selectedClass);
				// Choosing a skin means inserting its host component with skinClass set to that
				// skin.
				if (skinClass.isInstanceOf("spark.components.supportClasses.Skin")) {
					tagToInsert = CodeModelUtils.getHostComponentClass(skinClass);
					skinProperty = selectedClass;
				} else {
					tagToInsert = selectedClass;
				}
			}
			
		} else if (selectedPath != null) {
	
			// A chosen file is inserted as the component type its path implies, with the path as
			// its source.
			tagToInsert = LibraryCommands.getInstance().getComponentTypeFromPath(new Path(selectedPath));
			sourceProperty = selectedPath;
		}
		
		Map<String,String> properties = new HashMap<String,String>();
		if (skinProperty != null)
			properties.put("skinClass", skinProperty);
		if (sourceProperty != null)
			properties.put("source", sourceProperty);
		
		replaceSelectionWithAssetInternal(tagToInsert, properties);
	}
	

	public void replaceSelectionWithAssetInternal(String tagToInsert, Map<String,String> properties) {

	    // Sanity check tagToInsert - caller should have verified already
	    try {
	    	// The assertions only run with assertions enabled. A CoreException from canInsert is
	    	// logged, and the replace still continues.
	    	assert(LibraryCommands.getInstance().canInsert(tagToInsert));
	    	
	    	String skinProperty = properties.get("skinClass");
	    	assert(skinProperty == null || LibraryCommands.getInstance().canInsert(skinProperty));
	    	
	    } catch (CoreException e) {
			GlobalLog.log("Error inserting " + tagToInsert + " for replace", e);
		}

		// Locals
		IStatefulMXMLModel model = UIModel.getInstance().getCurrentMXMLModel();
		List<? extends IInstance> items = WorkspaceManager.getSelectionManager(model).getSelectionForArtboard();
		IInstanceSwapHelper helper = getReplaceHelper(items, tagToInsert, properties);
		ImportRepairToken token = null;
		IComponentInstance result;
		
		// Run this by the user in confirmation dialog
		// the property-swap case does not modify the set of instances, so there is no need to
		// check it with the user, or to run afterwards. We do need to run this check before
		// any destructive work, such as creating the import batch for instance-swap replace.
		if (helper.getReplaceMethod() != ReplaceWithAssetMethod.PROPERTY_SWAP) {
			token = ProjectFixer.getInstance().confirmDeletionAndReparent(model.getBaseModel(), items, true);
			if (token == null)
				return;
		}
		
		try {
			// Either property or instance style replace
			if (helper.getReplaceMethod() == ReplaceWithAssetMethod.PROPERTY_SWAP) {
				result = doPropertyReplace(model, items, (IPropertySwapHelper)helper);
			} else {
				result = doInstanceReplace(model, items, helper);
			}

			// Select the result (or the original instance, in the failure case)
			WorkspaceManager.getSelectionManager(model).set(result);
			
		} finally {
			// The repair runs in finally, so import repair happens even when the replace throws.
			if (token != null)
				token.repair();
		}
	}	
	
	// Implements replace-as-property-change. The helper provides replace-specific behavior for 
	// skins, videos, etc., but they all use the same property-swap mechanism. In this case, the 
	// instance is not replaced, only its properties change, so the common cross-state resize stuff
	// can be performed here.
	private IComponentInstance doPropertyReplace(final IStatefulMXMLModel model, List<? extends IInstance> items, final IPropertySwapHelper helper) {
		assert(items.size() == 1);		// multi-select replace dialogs not yet supported
		
		List<IBaseMXMLItem> baseSourceItems = ModelUtils.getBaseItems(items);
		IBaseMXMLItem baseItem = baseSourceItems.get(0);
		
	    // Every state in which the item exists is visited and updated.
	    final Set<String> statesToVisit = baseItem.getExtantStates();
	    final boolean isResizable = helper.isResizable();
		final IComponentInstance instance = (IComponentInstance) items.get(0);
		final IStatefulComponentInstance sourceRoot = (IStatefulComponentInstance)model.getRoot();
		final String sourceState = sourceRoot.getViewedState();
		
        DocumentEditWrapper documentEditWrapper = DocumentEditWrapper.beginForStatefulItems(model, items, GeometryBatch.States.allFast, 
        																					"library commands replace property", DocumentEditWrapper.UIUpdates.hold, 
        																					GeometryBatch.RemoveItemConstraints.no, DocumentEditWrapper.EditBatch.yes);
		
        final CrossStateGeometry csg = new CrossStateGeometry();
	    // Containers are found once from the base item and then mapped to their stateful form
	    // inside each visited state.
	    final List<IComponentInstance> affectedContainers = CrossStateGeometry.findAffectedContainersForReplacePre((IBaseComponentInstance)ModelUtils.getLayoutParent(baseItem), Collections.singletonList(baseItem));
        final IGeometryHelper gh = documentEditWrapper.geometryHelperCache().getGeometryHelper(model);
        try {
    	
        	ModelUtils.visitStates(model, statesToVisit, new ModelUtils.ISimpleStateVisitor() {

    			public void visit(String state) throws ModelEditException {

    				List<IStatefulComponentInstance> stAffectedContainers = CollectionsUtil.cast(ModelUtils.getStatefulItems(model, affectedContainers, IComponentInstance.class), IStatefulComponentInstance.class);
    				csg.beginOperationPerState(model, stAffectedContainers, gh);
    				// Wait for pending layout so the old bounds read here belong to the state
    				// being visited.
    				gh.waitForUpdateComplete();
    				FloatRectangle oldBounds = gh.getVisualBounds(instance);
    	
    				// Update the instance's property, remove obsolete properties, and reposition if needed
    				instance.setProperty(helper.propertyName(), helper.newValue());
    				WorkspaceManager.getInstance().getSkinHelper().removeObsoletePropertiesInCurrentState(instance);
    				// Let the new property take effect before resizing, or the size and position
    				// below would apply to stale geometry.
    				gh.waitForUpdateComplete();
    	
    				// Update the size - either use the original bounds, or return to the natural size
    				if (isResizable) {
    					// Without old bounds the size the new property produced is left unchanged.
    					if (oldBounds != null) {
    	
    						try {
    							// Old size and position are kept as they were. For example, old
    							// bounds x=10, y=20, 100x50 put the new content at 10,20 with size
    							// 100x50.
    							gh.setActualSize(instance, (double)oldBounds.width, (double)oldBounds.height, true);
    							gh.setActualPosition(instance, Double.valueOf(oldBounds.x), Double.valueOf(oldBounds.y));
    						} catch (Exception e) {
    							GlobalLog.log("LibraryCommands.doPropertyReplace: error during new property sizing", e);
    						}
    					}
    				} else {
    					restoreNaturalBounds(instance, gh);
    				}	
    				
    				gh.getGeometryCommander().validateNow(model.getRoot());
    				gh.normalizeGroupsInCurrentState();
    				gh.waitForUpdateComplete();
    				
    				csg.endOperationPerState(model, stAffectedContainers, gh);
    			}
    		});
        	
        	// Visiting states changes the viewed state, so the state the user was on is restored
        	// afterwards.
        	sourceRoot.setViewedState(sourceState);
        	
        } catch (ModelEditException e) {
        	GlobalLog.log("ResizeCommands.doPropertyReplace: error during property replace", e);
        	// On failure the unchanged instance is returned; the edit wrapper is still ended in
        	// finally.
        	return instance;
        	
        } finally {
        	// The edit batch always ends, whether the replace succeeded or not.
        	documentEditWrapper.end(GeometryBatch.NormalizeGroups.no);
        }	
        
        return instance;
	}
	
	
	// Implements replace-as-instance-change. Every instance-replace uses the same basic mechanism -
	// constructing an import batch and running it through a bunch of repair tools. Methods provided
	// by the helper allow customizing the exact flow of this process to support different types of
	// content. 
	private IComponentInstance doInstanceReplace(IStatefulMXMLModel model, List<? extends IInstance> items, final IInstanceSwapHelper helper) {
		
		// Import batches can cross states, so bracket this operation with allFast support
		DocumentEditWrapper documentEditWrapper = DocumentEditWrapper.beginForStatefulItems(model, items, GeometryBatch.States.allFast, "replace selection with asset", DocumentEditWrapper.UIUpdates.hold, GeometryBatch.RemoveItemConstraints.yes, DocumentEditWrapper.EditBatch.yes);
        IComponentInstance newInstance = null;

    	try {

    		// Get the selected instance(s) and analyze them to determine which constraints could
    		//    be preserved after the replace operation.
    		List<IComponentInstance> visualItems = ModelUtils.getVisualSelfOrChildren(items);
			// Constraints are analysed on the original items before the replacement is created,
			// because afterwards the originals are gone.
			ConstraintHeuristics.ConstraintHeuristicsRecord constraintInfo = ConstraintHeuristics.analyzeAndPrepReplace(visualItems, documentEditWrapper.geometryHelperCache().getGeometryHelper(model), true, helper.isResizable());
    		
			// Create an instance, to be used as the replacement for the selected items.
    		MXMLModelManipulations.CreateInstanceResult newInstanceResult = helper.newInstance(model, items, documentEditWrapper.geometryHelperCache());
    		newInstance = newInstanceResult.newInstance;
    		// The batch from creation is passed on to the reparenting step, which needs it.
    		assert(newInstanceResult.geometryBatch != null);
			
    		ReparentingManager.IReplaceItemsStateVisitor visitor = new ReparentingManager.IReplaceItemsStateVisitor() {
    			
				public void afterPositionInstance(List<IInstance> presentInstances, IComponentInstance newInstance, IGeometryHelper gh) {
					
					// In the non-resizable case, no additional work is necessary
		    		if (!helper.isResizable())
		    			return;
		    		
		    		matchDimensionsFromInstances(presentInstances, newInstance, gh);
		     	}
		    };
		    
			ReparentingManager.replaceItemsWithInstance(model, items, newInstance, constraintInfo, documentEditWrapper.geometryHelperCache(), false, null, false, newInstanceResult.geometryBatch, visitor);
			
    		// After everything is set up, select the new item
			WorkspaceManager.getSelectionManager(model).set(newInstance);
			
		} catch (Exception e) {
			GlobalLog.log(new StringBuilder()
					.append("LibraryCommands.replaceSelectionWithAsset(): error during replace")
					.toString(), e);
		} finally {
			// The wrapper is ended even when creation or reparenting fails.
			documentEditWrapper.end(GeometryBatch.NormalizeGroups.no);
		}

		return newInstance;
	}
	
	
	//
	// Geometry helpers
	//

	private void matchDimensionsFromInstances(List<? extends IInstance> measureItems, 
												IComponentInstance resizeItem, 
												IGeometryHelper gh) {
		
		// Get the original bounds for resize
		List<IComponentInstance> visualSelection = ModelUtils.getVisualSelfOrChildren(measureItems);
		FloatRectangle originalBounds = gh.getGeometryCommander().getVisualBoundsRelativeToRoot(visualSelection);
		
		// Without measurable bounds the new item keeps its size.
		if (originalBounds == null)
			return;

		// Re-set the size of the component to match the original work
		try {

			gh.setWidthHeight(resizeItem, (double)originalBounds.width, (double)originalBounds.height);
			gh.waitForUpdateComplete();
			
		} catch (Exception e) {
			GlobalLog.log("ReplaceCommands.matchDimensionsFromInstances: error during new component sizing", e);
		} 
	}
	
	private void restoreNaturalBounds(IComponentInstance resizeItem, IGeometryHelper gh) {
		
		try {
			
			// Natural size is restored separately on each axis.
			gh.restoreNaturalSize(resizeItem,FCConstraintChecker.ConstraintDirection.horizontal);
			gh.restoreNaturalSize(resizeItem,FCConstraintChecker.ConstraintDirection.vertical);
			
		} catch (ModelEditException e) {
			GlobalLog.log("ReplaceCommands.restoreNaturalBounds: error during component sizing", e);
		}	
	}
	
	//
	// Replace helpers
	//
	
	private interface IInstanceSwapHelper {
		String fromTagClass();
		String toTagClass();
		ReplaceWithAssetMethod getReplaceMethod();
		boolean isResizable();
		MXMLModelManipulations.CreateInstanceResult newInstance(IStatefulMXMLModel model, List<? extends IInstance> items, GeometryHelperCache ghc);
		Filters.ITypeFilter getSmartFilter();
	}
	
	/**
	 * Property swaps change one property on the existing instance instead of creating a new one.
	 */
	private interface IPropertySwapHelper extends IInstanceSwapHelper {	
		String propertyName();
		String newValue();
	}
}
