/*
 * Serves the properties panel's remote calls that read and edit properties of the components
 * selected in the current stateful MXML document. Read calls turn item ids into components through
 * the model's sharing adapter. They then report common attributes, shared class ancestry, current
 * values or panel preferences. Edit calls pass through AbstractEditPropertyCommand.doEditAll,
 * which runs each subclass's per-item doEdit and can wrap the loop in edit batching, an undo
 * transaction, a model edit batch and import repair, followed by geometry fixups. Art-board
 * commands instead push values onto the onscreen design surface one item at a time. Two pieces of
 * static state are shared across the commands: the cached property map, and the
 * DocumentEditWrapper that maybeStartDocumentEdit opens and endDocumentEdit closes.
 */
package com.adobe.thermo.propertiespanel;

import com.adobe.flexbuilder.codemodel.common.CMFactory;
import com.adobe.flexbuilder.codemodel.common.IMXMLConstants;
import com.adobe.flexbuilder.codemodel.common.ITypeConstants;
import com.adobe.flexbuilder.codemodel.common.XMLName;
import com.adobe.flexbuilder.codemodel.definitions.IClass;
import com.adobe.flexbuilder.designmodel.DesignModelEvent;
import com.adobe.flexbuilder.designmodel.IDesignItem;
import com.adobe.flexbuilder.designmodel.IDesignModel;
import com.adobe.flexbuilder.designmodel.IDesignModelListener;
import com.adobe.flexbuilder.designmodel.IProperty;
import com.adobe.flexbuilder.designmodel.ModelEditException;
import com.adobe.flexbuilder.mxmlmodel.IArray;
import com.adobe.flexbuilder.mxmlmodel.IBaseComponentInstance;
import com.adobe.flexbuilder.mxmlmodel.IBaseMXMLModel;
import com.adobe.flexbuilder.mxmlmodel.IComponentInstance;
import com.adobe.flexbuilder.mxmlmodel.IInstance;
import com.adobe.flexbuilder.mxmlmodel.IMXMLItem;
import com.adobe.flexbuilder.mxmlmodel.IMXMLModel;
import com.adobe.flexbuilder.mxmlmodel.IMXMLProperty;
import com.adobe.flexbuilder.mxmlmodel.ModelUtils;
import com.adobe.flexbuilder.mxmlmodel.states.IStatefulComponentInstance;
import com.adobe.flexbuilder.mxmlmodel.states.IStatefulMXMLModel;
import com.adobe.flexbuilder.mxmlmodel.states.StatefulMXMLModelFactory;
import com.adobe.flexbuilder.util.CollectionsUtil;
import com.adobe.flexbuilder.util.logging.GlobalLog;
import com.adobe.flexide.css.core.ui.ProjectFontsManager;
import com.adobe.flexide.designitems.surface.Commander;
import com.adobe.flexide.designitems.surface.DesignCommander;
import com.adobe.flexide.designitems.surface.DesignSurface;
import com.adobe.flexide.designitems.surface.ToolProperties;
import com.adobe.flexide.designitems.utils.FloatRectangle;
import com.adobe.flexide.editorcore.ui.ColorUtils;
import com.adobe.flexide.fcproject.FCConstraintChecker;
import com.adobe.flexide.fcproject.FCGeometryPropertyManager;
import com.adobe.flexide.fcproject.FCPropertiesInfo;
import com.adobe.thermo.artboard.ArtBoardPart;
import com.adobe.thermo.artboard.ArtBoardRichTextEditor;
import com.adobe.thermo.artboard.IArtBoardListener;
import com.adobe.thermo.batching.EditBatchingManager;
import com.adobe.thermo.core.Command;
import com.adobe.thermo.core.ListItemsAreSharedObjects;
import com.adobe.thermo.core.RemoteFunction;
import com.adobe.thermo.core.Singleton;
import com.adobe.thermo.core.Synchronous;
import com.adobe.thermo.core.flashviews.FlashPanel;
import com.adobe.thermo.core.flashviews.FlashViewIds;
import com.adobe.thermo.core.importrepair.ImportRepairToken;
import com.adobe.thermo.core.remoteobject.IRemoteObjectImplementation;
import com.adobe.thermo.core.sharedmodel.SharedModelManager;
import com.adobe.thermo.core.workspace.WorkspaceManager;
import com.adobe.thermo.geometry.DocumentEditWrapper;
import com.adobe.thermo.geometry.GeometryBatch;
import com.adobe.thermo.geometry.GeometryManager;
import com.adobe.thermo.geometry.IConstraintManager;
import com.adobe.thermo.geometry.IGeometryHelper;
import com.adobe.thermo.geometry.ManagedLayouts;
import com.adobe.thermo.interfaces.HUDFlexInterface;
import com.adobe.thermo.modelmanipulation.MXMLModelManipulations;
import com.adobe.thermo.modelmanipulation.editconflictmanager.EditConflictManager;
import com.adobe.thermo.modelmanipulation.editconflictmanager.StructuralEditApprover;
import com.adobe.thermo.models.MXMLModelSharingAdapter;
import com.adobe.thermo.models.UIModel;
import com.adobe.thermo.preferences.ThermoPrefs;
import com.adobe.thermo.undo.ThermoUndoSystem;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Display;

/**
 * Panel view whose own logic is only its view id; the work is done by the nested
 * PropertiesCommands object, reached through getCommands.
 */
public class PropertiesPanel extends FlashPanel {
	//////////////////////////////////////////////////////////////////////////////////
	// View id
	//////////////////////////////////////////////////////////////////////////////////
    
	protected int getViewID() {
		// The view id is the ordinal of the PropertiesPanel constant in FlashViewIds, so
		// reordering that enum changes the number this panel reports.
		return FlashViewIds.PropertiesPanel.ordinal();
	}
 
    /**
     * Holds every remote entry point of the panel. The filter-expansion map belongs to each
     * PropertiesCommands object. The property cache and the document edit wrapper are static, so
     * every nested command and every instance shares them.
     */
    public static class PropertiesCommands implements IRemoteObjectImplementation
	{
    	///////////////////////////////
    	// Callable functions
    	///////////////////////////////
    	
		///////////////////////////////
		// Manage available properties
		///////////////////////////////
    	
    	private static Map<String, PropertyInfo> currentProperties; 
    	
    	/**
    	 * Singleton command that resolves item ids against either the current stateful model or
    	 * its base model. It returns the attributes common to all resolved components, as computed
    	 * by MXMLProperties.getCommonAttributes.
    	 */
    	@Singleton public static class GetSupportedPropertiesCommand
    	{
	 		@RemoteFunction @Synchronous
	 		public Map<String, PropertyInfo> getSupportedProperties(List<String> itemIds)
	 		{
	 			// getItemsForIds drops ids that resolve to nothing or to non-component items, so
	 			// the returned map covers only the components actually found.
	 			List<? extends IDesignItem> selection = getItemsForIds(UIModel.getInstance().getCurrentMXMLModel(), itemIds);
	 			Map<String, PropertyInfo> properties = MXMLProperties.getCommonAttributes(selection);
	 	        
	 			// Only a call made with a null id list replaces the shared cache that
	 			// ArtBoardPropertyCommand.initAndEditAll reads first. A call for a real selection
	 			// leaves the cache as it was.
	 			if (itemIds == null)
	 				currentProperties = properties;
	 			
	 	        return properties;
	 
	 		}
	 		
	 		@RemoteFunction @Synchronous
	 		public Map<String, PropertyInfo> getSupportedBaseProperties(List<String> itemIds)
	 		{
	 			// Same lookup against the base model, so the attributes describe base-state items.
	 			// This variant never writes the shared cache.
	 			List<? extends IDesignItem> selection = getItemsForIds(UIModel.getInstance().getCurrentBaseModel(), itemIds);
	 			Map<String, PropertyInfo> properties = MXMLProperties.getCommonAttributes(selection);    	    

	 	        return properties;
	 
	 		}
    	}
    	
    	/**
    	 * Returns the qualified names of the classes found at the end of every selected
    	 * component's ancestry array, in the order they appear in the first item's array. An empty
    	 * selection, any non-component item, or any item without a code-model class yields an
    	 * empty list.
    	 */
    	@RemoteFunction @Synchronous
    	public List<String> getCommonHierarchy(List<String> itemIds)
    	{
    		List<? extends IDesignItem> items = getItemsForIds(
    				UIModel.getInstance().getCurrentMXMLModel(), itemIds);
	 			
    		if (items.size() == 0)
    			return Collections.emptyList();
    		
    		if (!(items.get(0) instanceof IComponentInstance))
    			return Collections.emptyList();
    		
    		// Code-model classes and their ancestry are read while holding the code-model lock for
    		// the whole comparison, including the early returns.
    		synchronized (CMFactory.getLockObject()) {
	    		IClass cmClass = ((IComponentInstance)items.get(0)).getCodeModelClass();
	    		if (cmClass == null)
	    			return Collections.emptyList();
	    		
	    		// Ancestries are compared from their last element backwards, so the shared part is
	    		// the longest common suffix. common starts as the full length of the first item's
	    		// ancestry and can only shrink.
	    		IClass[] firstHierarchy = cmClass.getAncestry();
	    		int common = firstHierarchy.length;
        		for (int i = 1; i < items.size(); i++)
        		{
        			IDesignItem item = items.get(i); 
        			if (!(item instanceof IComponentInstance))
        				return Collections.emptyList();
        			
        			cmClass = ((IComponentInstance)item).getCodeModelClass();
        			if (cmClass == null)
        				return Collections.emptyList();
        			
        			IClass[] otherHierarchy = cmClass.getAncestry();
        			
        			// k counts positions from the end of both arrays and stops at the shorter
        			// array or at the current common length. Example: first [A,B,C,D], other
        			// [X,C,D]: k=1 compares D with D, k=2 compares C with C, k=3 compares B with X
        			// and sets common to 2. The comparison is by reference, so only the same
        			// IClass objects match.
        			for (int k = 1; k <= otherHierarchy.length && k <= common; k++)
        			{
						IClass firstClass = firstHierarchy[firstHierarchy.length - k];
        				IClass otherClass = otherHierarchy[otherHierarchy.length - k];
        				if (firstClass != otherClass)
        				{
        					// Because common only ever decreases, after the last item it is the
        					// length of the suffix shared by every item. A later item cannot
        					// restore positions an earlier one removed.
        					common = k - 1;
        					break;
        				}
        			}
        		}
        		
        		List<String> result = new ArrayList<String>();
        		// Copies the last common entries of the first ancestry. With length 4 and common 2
        		// this takes indices 2 and 3, which are C then D in the example above.
        		for (int i = firstHierarchy.length - common; i < firstHierarchy.length; i++)
        		{
        			result.add(firstHierarchy[i].getQualifiedName());
        		}
        		
	    		return result;
    		}

	 	}
    	
    	
    	
    	
    	///////////////////////////////
    	// Generic property manipulation
    	///////////////////////////////
    	
 		public static abstract class AbstractEditPropertyCommand
 		{
 			/**
 			 * Always wraps the edit in edit batching, an undo transaction, an optional model batch
 			 * and fixups. Never calls doEdit on each item with none of that wrapping, so any
 			 * grouping has to come from the caller.
 			 */
 			protected enum Batch {Always, Never};    		
    		
     		/**
     		 * Convenience method used below
     		 */
     		protected void doEditAll(String property, String value, List<? extends IComponentInstance> items, Batch batch, boolean editBaseValue)
     				throws ModelEditException
     		{
     			// This overload always passes false for settingGeometryProperty, which skips
     			// transform and snapping fixups. The assert therefore requires that a batched edit
     			// through it is not of a geometry property.
     			assert batch == Batch.Never || !isGeometryProperty(property,items);
     			doEditAll(property, value, items, batch, editBaseValue, false);
     		}

     		/**
     		 * True only if canEdit accepts every item. After the first refusal the remaining items
     		 * are not asked.
     		 */
     		protected boolean canEditAll(String property, String value, List<? extends IComponentInstance> items, boolean editBaseValue)
     				throws ModelEditException
     		{
     			return canEdit(items, property, value, editBaseValue);
     		}

     		/**
     		 * Handle the loop logic common in the operations below
     		 */
     		protected void doEditAll(String property, String value, List<? extends IComponentInstance> items, Batch batch, boolean editBaseValue, boolean settingGeometryProperty)
     				throws ModelEditException
     		{
     			// The model comes from the current UI document, not from the items, so the model
     			// edit batch applies to whatever document is current.
     			IMXMLModel model = getModel();
     			
     			// An empty list returns before any batch, undo transaction or import repair token
     			// is opened.
     			if (items.size() == 0)
     				return;
        		
     			// Subclasses can turn off only the model edit batch, as SetPropertyToTag does for
     			// layout, while keeping the undo transaction and fixups.
     			boolean modelBatch = wantModelBatch(property, items);

 				if (batch == Batch.Always)
 				{
     				// The token is repaired in the outermost finally, after edit batching has
     				// ended, so repair runs even when doEdit throws.
     				ImportRepairToken importRepairToken = new ImportRepairToken();
 					// The nesting is edit batching, then the undo transaction, then the optional
 					// model batch. Each is closed in reverse order by its own finally, so a
 					// ModelEditException from doEdit still unwinds all three.
 					EditBatchingManager.getInstance().editBatchBegin();
 					try {
 						ThermoUndoSystem.getInstance().beginUndoTransaction("PI generic doEditAll");
 						try {
 		     				// Holds each item's transform point from before the edit.
 		     				// doTransformPtFixup later replaces these with how far each point
 		     				// moved.
 		     				Map<IComponentInstance, Commander.DoublePoint> changedTransformPts = new HashMap<IComponentInstance, Commander.DoublePoint>();
 		     				if (modelBatch) model.beginEditBatch();
 	     					try {
         						// The snapshot is taken inside the model batch but before any item
         						// is edited, so it always reflects the pre-edit positions.
         						saveTransformPts(items, changedTransformPts);
         						doEdit(items, property, value, editBaseValue);
 	     					}
 	     					finally {
 	     						// The model batch closes before afterEditBeforeFixups and the
 	     						// geometry fixups, so they see the finished edit.
 	     						if (modelBatch) model.endEditBatch();
 	     					}
 	     					afterEditBeforeFixups(items);

 	     					// Transform-point and snapping fixups run only when the caller marks
 	     					// the edit as a geometry edit. Otherwise only the edit and
 	     					// afterEditBeforeFixups happen.
 	     					if (settingGeometryProperty)
 	     					{
 		     					if (changedTransformPts.size() > 0)
 		 							doTransformPtFixup(property, items, changedTransformPts);
 	     						
 		     					doPostEditGeometryFixups(property, items);
 	     					}
 						} finally {
 	 						ThermoUndoSystem.getInstance().endUndoTransaction();
 						}
 					}
 					finally {
 						EditBatchingManager.getInstance().editBatchEnd();
 						importRepairToken.repair();
 					}
 				}
 				else
 				{
 					// Unbatched path: each item's doEdit runs directly, with no undo transaction
 					// of its own and no fixups.
 					doEdit(items, property, value, editBaseValue);
 				}
         			
         	}
        		
     		/**
     		 * Override to do fixups after the edit has been performed but before geometry fixups like snapping.   
     		 */
     		protected void afterEditBeforeFixups(List<? extends IComponentInstance> items)
     		{
     		}
     		
     		/**
     		 * Only rotation edits get a transform-point fixup. Items whose point did not move are
     		 * dropped from the map; for the others the map now holds the shift. Example: saved
     		 * (10,20) and new (13,18) store (3,-2). GeometryManager receives only the moved items,
     		 * using the first item's model.
     		 */
     		private void doTransformPtFixup(String property, List<? extends IComponentInstance> items, Map<IComponentInstance, Commander.DoublePoint> changedTransformPts)
     			throws ModelEditException
     		{
     			if (property.equals("rotation"))
     			{
     				for (IComponentInstance item : items)
     				{
     					Commander.DoublePoint newTPoint = getTransformPoint(item);
     					Commander.DoublePoint oldTPoint = changedTransformPts.get(item);
     					if (newTPoint.equals(oldTPoint)) 
     						changedTransformPts.remove(item);
     					else
     						changedTransformPts.put(item, new Commander.DoublePoint(newTPoint.x - oldTPoint.x, newTPoint.y - oldTPoint.y));
     				}
						
					// doEditAll has already returned on an empty list, so items.get(0) has an
					// element here.
					GeometryManager.fixupTransformPt(items.get(0).getModel(), changedTransformPts);
     			}
     		}
     		private void saveTransformPts(List<? extends IComponentInstance> items, Map<IComponentInstance, Commander.DoublePoint> changedTransformPts)
     		{
				for (IComponentInstance item : items)
				{
					Commander.DoublePoint tPoint = getTransformPoint(item);
					changedTransformPts.put(item, tPoint);
				}
     		}
     		/**
     		 * Reads transformX and transformY through FCGeometryPropertyManager, the same accessor
     		 * the geometry code uses, into one DoublePoint.
     		 */
     		private Commander.DoublePoint getTransformPoint(IComponentInstance item)
     		{
     			Commander.DoublePoint tPoint = new Commander.DoublePoint(
     					FCGeometryPropertyManager.getProperty(item, "transformX"),
     					FCGeometryPropertyManager.getProperty(item, "transformY"));
				return tPoint;
     		}
     		
     		/**
     		 * Per-item edit supplied by each subclass. Several subclasses ignore value and read
     		 * their inputs from fields set before doEditAll runs.
     		 */
     		protected abstract void doEdit(IComponentInstance item, String property, String value, boolean editBaseValue) throws ModelEditException;
     		/**
     		 * The default logs a fatal message and allows the edit. Subclasses whose can-methods
     		 * go through canEditAll override it.
     		 */
     		protected boolean canEdit(IComponentInstance item, String property, String value, boolean editBaseValue)
     		{
     			GlobalLog.logFatal("override canEdit");
     			return true;
     		}
     		
     		private void doEdit(List<? extends IComponentInstance> items, String property, String value, boolean editBaseValue) throws ModelEditException
         	{
         		for (IComponentInstance item : items)
         			doEdit(item, property, value, editBaseValue);
         	}
     		
     		/**
     		 * Once ret is false the loop keeps running but skips canEdit, so later items are never
     		 * checked.
     		 */
     		private boolean canEdit(List<? extends IComponentInstance> items, String property, String value, boolean editBaseValue) throws ModelEditException
         	{
     			boolean ret = true;
         		for (IComponentInstance item : items)
         		{
         			if (ret)
         				ret = canEdit(item, property, value, editBaseValue);
         		}
         		return ret;
         	}
     		
     		/**
     		 * By default every batched edit runs inside a model edit batch.
     		 */
     		protected boolean wantModelBatch(String property, List<? extends IComponentInstance> items) {return true;}
     		
	     	/**
	     	 * Runs snapping and bounds fixups once for the whole list after the edit. For weight
	     	 * edits the list is replaced by each item's containing component, so the stroked host
	     	 * is fixed up rather than the stroke object. A host that holds two edited strokes
	     	 * appears twice.
	     	 */
	     	protected void doPostEditGeometryFixups(String property, List<? extends IComponentInstance> items) throws ModelEditException
			{
	     			
 				///////////////////////////////////////////////////////////////////////
 				//Do snapping on components or relative hosts if the edited property was stroke weight
 				///////////////////////////////////////////////////////////////////////
 				List<? extends IComponentInstance> itemsToFixup = items;
 				if (property.equals("weight"))
 				{
 					List<IComponentInstance> strokeHosts = new ArrayList<IComponentInstance>();
 					for (IComponentInstance item : items)
 						strokeHosts.add(ModelUtils.findContainingComponent(item));
 							
 					itemsToFixup = strokeHosts;
 				}
 				
 				// Now fixup geometry after edit is completed.  This doesn't need to be done for subsequent items
 				IGeometryHelper geometryHelper = GeometryManager.newOnscreenGeometryHelper(getModel());
 				try {
 					geometryHelper.fixupComponents(itemsToFixup, true, true);
 	     				
 					// Update component bounds so we don't get temporary resizes when finishing the geometry batch.
 					GeometryManager.fixupComponentBounds(itemsToFixup);
 				}
 				finally {
 					geometryHelper.dispose();
 				}
		}
     		
    		/**
    		 * Resolves the ids against the current model and delegates. At least one component
    		 * must resolve, because isGeometryProperty reads items.get(0).
    		 */
    		public boolean isGeometryPropertyFromIds(String property, List<String> itemIds)
    		{
    			List<? extends IComponentInstance> items = getItemsForIds(getModel(), itemIds);
     			return isGeometryProperty(property, items);
    		}
    		
    		/**
    		 * Return if setting a property requires full-blown geometry fixups (i.e. snapping.) 
    		 */
    		public boolean isGeometryProperty(String property, List<? extends IComponentInstance> items) 
    		{
 				// Checked before visibility, so a weight edit on an item implementing
 				// mx.graphics.IStroke counts as geometry even if that item is not visual. Only the
 				// first item is inspected.
 				if (property.equals("weight") && items.get(0).isInstanceOf("mx.graphics.IStroke"))
 				{
 					//Setting the stroke weight is an indication we'll need to do geometry fixups
 					return true;
 				}
 				
    			// If the first item is non-visual, every property other than a stroke weight
    			// counts as non-geometry. The rest of the list is not inspected.
    			if (!items.get(0).isVisual())
    				return false;
    				
				// Besides the managed properties, these text, stroke and size properties also need fixups.
				if 	(!FCGeometryPropertyManager.isManagedProperty(property) && 
					 !property.equals("baselineShift") && 
					 !property.equals("fontFamily") &&
					 !property.equals("fontSize") &&
					 !property.equals("fontStyle") &&
					 !property.equals("fontWeight") &&
					 !property.equals("kerning") &&
					 !property.equals("lineHeight") &&
					 !property.equals("paddingLeft") &&
					 !property.equals("paddingTop") &&
					 !property.equals("paddingBottom") &&
					 !property.equals("paddingRight") &&
					 !property.equals("tracking") &&
					 !property.equals("trackingLeft") &&
					 !property.equals("trackingRight") &&
					 !property.equals("stroke") &&
					 !property.equals("radiusX") &&
					 !property.equals("radiusY") &&
					 !property.equals("actualX") &&
					 !property.equals("actualY") &&
					 !property.equals("actualWidth") &&
					 !property.equals("actualHeight"))
					return false;
				else
					return true;
    		}

    		/**
    		 * Every command edits the current stateful document of the UI, not necessarily the
    		 * model the items came from.
    		 */
    		protected IMXMLModel getModel() {return UIModel.getInstance().getCurrentMXMLModel();} 
 		}

    	
    	/**
    	 * Applies paired property and value lists to the same items inside one undo transaction. A
    	 * null value clears that property; any other value is sent as its toString. If any item is
    	 * null or outside both the current and base models, the whole call does nothing.
    	 */
    	@Command @RemoteFunction("properties,values,items,setBaseValue") @ListItemsAreSharedObjects
    	public void setProperties(List<String> properties, List<Object> values, List<IComponentInstance> items, Boolean setBaseValue) throws ModelEditException
    	{
    		if (!inModel(items))
    			return;
    			
    		SetPropertyCommand command = new SetPropertyCommand();
    		ClearPropertyCommand clearCommand = new ClearPropertyCommand();
    		
    		// The lists must match index by index. With assertions off, a values list shorter than
    		// properties throws on get.
    		assert properties.size() == values.size();
    		ThermoUndoSystem.getInstance().beginUndoTransaction("PI setProperties");
    		try {
    			for (int i=0; i<properties.size(); i++)
    			{
    				Object value = values.get(i);
    				// Each property runs as a full clear or set command, with its own inner undo
    				// transaction and document edit, nested inside this outer transaction.
    				if (value == null)
    					clearCommand.clearProperty(properties.get(i), items, setBaseValue);
    				else
    					command.setProperty(properties.get(i), value.toString(), items, setBaseValue);
    			}
    		} finally {
    			ThermoUndoSystem.getInstance().endUndoTransaction();
    		}
    	} 

    	/**
    	 * Applies a separate name-to-value map to each item by index: properties.get(i) goes to
    	 * items.get(i). The whole call is skipped if any item lies outside the current and base
    	 * models.
    	 */
    	@Command @RemoteFunction("properties,items,setBaseValue") @ListItemsAreSharedObjects
    	public void setPropertiesOnEach(List<Map<String, String>> properties, List<IComponentInstance> items, Boolean setBaseValue) throws ModelEditException
    	{
    		if (!inModel(items))
    			return;

    		SetPropertyCommand command = new SetPropertyCommand();
    		ClearPropertyCommand clearCommand = new ClearPropertyCommand();
    		// If any map holds a geometry property, the call is wrapped in one undo transaction;
    		// otherwise it is wrapped in one model edit batch. The test uses the whole item list,
    		// so only the first item decides.
    		boolean settingGeometryProperty = containsGeometryProperty(command, properties, items);
    		
    		assert properties.size() == items.size();

    		if (settingGeometryProperty)
    			ThermoUndoSystem.getInstance().beginUndoTransaction("PI setPropertiesOnEach");
    		else
            	command.getModel().beginEditBatch();
    		
    		try {
    		    		
	    		for (int i=0; i<items.size(); i++)
	    		{
	    			Map<String, String> propMap = properties.get(i);
	    			IComponentInstance item = items.get(i);

	    			//RichText and RichEditableText get special handling for actualHeight and actualWidth
	    			boolean skipHeight = false;
	    			boolean skipWidth = false;
	    			// For RichText and RichEditableText, actualHeight is always handled here,
	    			// whether it is set or cleared. actualWidth is handled here only when it is
	    			// cleared; a non-null width falls through to the generic loop below.
	    			if (item.isInstanceOf("spark.components.RichText") || item.isInstanceOf("spark.components.RichEditableText"))
	    			{
	    				if (propMap.containsKey("actualHeight"))
	    				{
	    					String value = propMap.get("actualHeight");
	    					// A null height means automatic sizing. The top and bottom constraints
	    					// are removed before actualHeight is cleared.
	    					if (value == null)
	    					{
	    						//We're setting the height to be automatic.  Strip any constraints.
		    					IGeometryHelper gh = GeometryManager.newOnscreenGeometryHelper(item.getModel());
		    					// Only vertical constraints are stripped here; left and right
		    					// constraints stay untouched.
		    					gh.unconstrain(item, IConstraintManager.ConstraintType.top);
		    					gh.unconstrain(item, IConstraintManager.ConstraintType.bottom);
		    					gh.dispose();
		    					
		    					clearCommand.clearProperty("actualHeight", Collections.singletonList(item), setBaseValue);
	    					}
	    					else
	    					{
	    						// A non-null height is set at once on this single item. skipHeight
	    						// then stops the generic loop from setting it a second time.
	    						command.setProperty("actualHeight", value, Collections.singletonList(item), setBaseValue);
	    					}
	    					
	    					skipHeight = true;
	    				}
	    				
    	    			if (propMap.containsKey("actualWidth"))
    	    			{
	    					String value = propMap.get("actualWidth");
	    					if (value == null)
	    					{
	    						//We're setting the width to be automatic.  Strip any constraints.
		    					IGeometryHelper gh = GeometryManager.newOnscreenGeometryHelper(item.getModel());
		    					// Width counterpart: the left and right constraints are removed
		    					// before actualWidth is cleared.
		    					gh.unconstrain(item, IConstraintManager.ConstraintType.left);
		    					gh.unconstrain(item, IConstraintManager.ConstraintType.right);
		    					gh.dispose();
		    					
		    					clearCommand.clearProperty("actualWidth", Collections.singletonList(item), setBaseValue);
		    					
		    					//The actualWidth property has been cleared here already.
		    					skipWidth = true;
	    					}
    	    			}
	    			}
	    			
	    			// The remaining entries are applied in the iteration order of the map the
	    			// caller supplied, one property at a time.
	    			for (Map.Entry<String, String> entrySet : propMap.entrySet()) 
	    			{
	    			    String property = entrySet.getKey();
	    			    String value = entrySet.getValue();

	    		        // Skips size entries already applied above for rich-text components, so
	    		        // they are not set or cleared twice.
	    		        if (("actualHeight".equals(property) && skipHeight) ||
	    		        	("actualWidth".equals(property) && skipWidth))
	    		        	continue;

	    				if (value == null)
	    					clearCommand.clearProperty(property, Collections.singletonList(item), setBaseValue);
	    		        else
	    		        	command.setProperty(property, value.toString(), Collections.singletonList(item), setBaseValue);
	    			}
	    		}
    		} finally {
        		// Closes whichever wrapper was opened before the loop, chosen by the same flag,
        		// even when an edit throws.
        		if (settingGeometryProperty)
        			ThermoUndoSystem.getInstance().endUndoTransaction();
        		else
        			command.getModel().endEditBatch();
        	}
    	} 
    	
    	/**
    	 * Returns true at the first property name that isGeometryProperty accepts for the item
    	 * list. Empty maps, or no maps at all, give false.
    	 */
    	private boolean containsGeometryProperty(SetPropertyCommand command, List<Map<String, String>> properties, List<IComponentInstance> items) {
    		for (Map<String, String> nameValuePairs : properties)
    		{
    			for (String propertyName : nameValuePairs.keySet())
    			{
    				if (command.isGeometryProperty(propertyName, items))
    					return true;
    			}
    		}
    		return false;
		}

		/**
		 * Clears each listed property from all items inside one undo transaction. If any item is
		 * null or outside the current and base models, nothing is cleared.
		 */
		@Command @RemoteFunction("properties,items,clearBaseValue") @ListItemsAreSharedObjects
    	public void clearProperties(List<String> properties, List<IComponentInstance> items, Boolean clearBaseValue) throws ModelEditException
    	{
    		if (!inModel(items))
    			return;
    		
    		ClearPropertyCommand command = new ClearPropertyCommand();
    		ThermoUndoSystem.getInstance().beginUndoTransaction("PI clearProperties");
    		try {
    			for (String property : properties)
    				command.clearProperty(property, items, clearBaseValue);
    		} finally {
    			ThermoUndoSystem.getInstance().endUndoTransaction();
    		}
    	} 

    	/**
    	 * Singleton command that removes properties. Stroke and actual sizes are reset through
    	 * geometry helpers; every other property is removed from the component's tag.
    	 */
    	@Singleton public static class ClearPropertyCommand extends AbstractEditPropertyCommand
    	{
	     	@Command @RemoteFunction("property,items,clearBaseValue") @ListItemsAreSharedObjects
	    	public void clearProperty(String property, List<IComponentInstance> items, Boolean clearBaseValue) throws ModelEditException
	    	{
	    		// The membership check is repeated because this method is also a remote entry
	    		// point in its own right.
	    		if (!inModel(items))
	    			return;
	
	    		// Opens the shared document edit only if none is active. endDocumentEdit below
	    		// closes whichever edit is open, including one opened by an earlier poke.
	    		maybeStartDocumentEdit(items);
	    		// The value is null; geometry fixups run only if isGeometryProperty accepts the
	    		// property.
	    		doEditAll(property, null, items, Batch.Always, clearBaseValue, isGeometryProperty(property, items));
	    		endDocumentEdit(GeometryBatch.NormalizeGroups.no);
	    	} 
	    	
	    	/**
	    	 * When clearBaseValue is true the edit targets the base-state item, so the base value
	    	 * is removed rather than the current state's value.
	    	 */
	    	protected void doEdit(IComponentInstance component, String property, String unused, boolean clearBaseValue) throws ModelEditException
	    	{
				if (clearBaseValue) 
					component = getBase(component);
    		    if (property.equals("stroke"))
    			{
    				IGeometryHelper geometryHelper = GeometryManager.newOnscreenGeometryHelper(component.getModel());
    				try {
    					// A stroke is cleared by asking the geometry helper for a null stroke
    					// class with weight 0.
    					geometryHelper.setStroke(component, null, 0.0, true);
    				}
    				finally {
    					geometryHelper.dispose();
    				}
    			}
    		    else if (property.equals("actualWidth"))
    		    {
    				IGeometryHelper geometryHelper = GeometryManager.newOnscreenGeometryHelper(component.getModel());
    				try {
    					// Clearing actualWidth or actualHeight restores the natural size in that
    					// one direction only.
    					geometryHelper.restoreNaturalSize(component, FCConstraintChecker.ConstraintDirection.horizontal);
    				}
    				finally {
    					geometryHelper.dispose();
    				}
    		    }
    		    else if (property.equals("actualHeight"))
    		    {
    				IGeometryHelper geometryHelper = GeometryManager.newOnscreenGeometryHelper(component.getModel());
    				try {
    					geometryHelper.restoreNaturalSize(component, FCConstraintChecker.ConstraintDirection.vertical);
    				}
    				finally {
    					geometryHelper.dispose();
    				}
    		    }
    		    else
    		    {
    		    	//We rename the actual x and y properties to map to the component's x and y properties
    				if (property.equals("actualX"))
    		    		property = "x";
    		    	else if (property.equals("actualY"))
    		    		property = "y";
    		    	
    		    	// Remove the property
    		    	IProperty compProp = component.getProperty(property);
    					
    				// For mixed-content components the property is also stripped from the content.
    				// That strip and the removal from the tag happen in one model edit batch.
    				if (ArtBoardRichTextEditor.isMixedContentComponent(component))
    				{
    					getModel().beginEditBatch();
    					
	    				try {
	    					ArtBoardRichTextEditor.stripPropertyFromContent(property, component);
			    	    	// An absent property tag is allowed and nothing is removed.
			    	    	if (compProp != null)
			    	    		compProp.remove();
	    				}
	    				finally {
	    					getModel().endEditBatch();
	    				}
    				}
    				else
    				{
	    		    	if (compProp != null)
	    		    		compProp.remove();
    				}
    		    }
	    	}    
    	}
    	
    	/**
    	 * Restores the natural size of each item in both directions inside one undo transaction.
    	 * The restore runs once inside a document edit that normalizes groups when it ends, then
    	 * runs again after that edit has ended.
    	 */
    	@Command @RemoteFunction("items") @ListItemsAreSharedObjects
    	public static void restoreNaturalSize(List<IComponentInstance> items) throws ModelEditException
    	{
    		// An empty list returns before any transaction or helper exists.
    		if (items.size() == 0)
    			return;
    		
    		// The outer finally disposes the helper and closes this undo transaction, even when a
    		// restore throws.
    		ThermoUndoSystem.getInstance().beginUndoTransaction("PI restoreNaturalSize");
				   		
    		// One helper, built on the first item's model, serves every item in both passes.
    		IGeometryHelper geometryHelper = GeometryManager.newOnscreenGeometryHelper(items.get(0).getModel());
    		try {
	    		maybeStartDocumentEdit(items);
	    		try {
		    		for (IComponentInstance item : items)
		    		{
		    			geometryHelper.restoreNaturalSize(item, FCConstraintChecker.ConstraintDirection.horizontal);
		    			geometryHelper.restoreNaturalSize(item, FCConstraintChecker.ConstraintDirection.vertical);
		    		}
	    		}
	    		finally {
		    		// Unlike the property commands, this edit ends with group normalization.
		    		endDocumentEdit(GeometryBatch.NormalizeGroups.yes);
	    		}
	    		
	    		//Restore again once the document edit has ended
	    		for (IComponentInstance item : items)
	    		{
	    			geometryHelper.restoreNaturalSize(item, FCConstraintChecker.ConstraintDirection.horizontal);
	    			geometryHelper.restoreNaturalSize(item, FCConstraintChecker.ConstraintDirection.vertical);
	    		}
    		}
    		finally {
    			geometryHelper.dispose();
    	 		ThermoUndoSystem.getInstance().endUndoTransaction();
    		}
    	} 
    	
    	/**
    	 * Use this to set the given MXMLProperty to an object with class name className, and with the
    	 * subproperties in initialProps.  A null className removes the property tag.  The stroke and
    	 * fill properties are not handled here.
    	 */
    	@Singleton public static class SetPropertyToTag extends AbstractEditPropertyCommand
    	{
	    	/**
	    	 * Set by setPropertyToTag just before doEditAll, because doEdit receives only the
	    	 * property name. They hold the values of the most recent call on this singleton.
	    	 */
	    	private Map<String, Object> initialProps;
	    	private XMLName xmlTag;
	    	private String className;
	    	
	     	@Command @RemoteFunction("property,className,initialProps,items,setBaseValue") @ListItemsAreSharedObjects
	    	public void setPropertyToTag(String property, String className, Map<String, Object> initialProps, List<IComponentInstance> items, Boolean setBaseValue) throws ModelEditException
	    	{
	     		if (!inModel(items))
	     			return;
	    		
	     		this.initialProps = initialProps;
	     		this.className = className;
	    				
	     		// A null className leaves xmlTag null, and doEdit reads that as a request to
	     		// remove the property tag.
	     		if (className == null)
	     			this.xmlTag = null;
	     		else
	     			this.xmlTag = getModel().getNamespaceHelper().getTagForClass(className);
	    		
	    		//Fill/Stroke are no longer supported in this command
	    		assert !property.equals("stroke");
	    		assert !property.equals("fill");
	    		
	    		boolean isGeometryProperty = false;
	    		// Only layout changes receive geometry fixups from this command.
	    		if (property.equals("layout"))
	    			isGeometryProperty = true;
	    		
	     		// One document edit covers the loop over all items and is ended without group
	     		// normalization.
	     		maybeStartDocumentEdit(items);
	    		doEditAll(property, null, items, Batch.Always, setBaseValue, isGeometryProperty);
	    		endDocumentEdit(GeometryBatch.NormalizeGroups.no);
	    	} 
    	
	     	@Override
	     	protected boolean wantModelBatch(String property, List<? extends IComponentInstance> items) {return !property.equals("layout");}
	     	
	    	protected void doEdit(IComponentInstance component, String property, String ignored, boolean setBaseValue) throws ModelEditException
	    	{
				if (setBaseValue) 
					component = getBase(component);
				
	    		// Items that already hold the requested tag are skipped, and so are items with no
	    		// tag when a removal is requested.
	    		if (hasSubTagAlready(component, property, xmlTag))
	    			return;
	    					
				// For layout, ManagedLayouts adjusts the component for the new layout class before
				// the new tag is written.
				if (property.equals("layout"))
					ManagedLayouts.fixupLayoutChange((IStatefulComponentInstance)component, className, xmlTag, initialProps);

	    	    if (xmlTag != null) {
	    	    	// Creates the new value tag from xmlTag under the property, then sets each
	    	    	// initial property on it as a string.
	    	    	IComponentInstance propValue = (IComponentInstance)component.newPropertyValue(property, xmlTag, 1);
	    	    	setInitialDefaults(propValue, initialProps);
	    	    }
	    	    else {
	    	    	IMXMLProperty propTag = component.getProperty(property);
	    	    	// Remove the property tag
	    	    	if (propTag != null)
	    	    		propTag.remove();
	    	    }
	    	}
   
	     	
	     	/**
	     	 * Return true if the property tag referenced by property is set to an object tag with the name xmlTag.
	     	 */
			public static boolean hasSubTagAlready(IComponentInstance component, String property, XMLName subTagName) 
			{
				// Compares the property's first non-property child by XML name. Example: an absent
				// property with a null subTagName gives true, since there is nothing to remove; an
				// absent property with a requested tag gives false.
				IProperty compProp = component.getProperty(property);
		    	IDesignItem existingVal = compProp == null ? null : compProp.getFirstNonPropertyChild();
		    	if (existingVal == null)
		    	{
		    		//There's no existing tag 
		    		if (subTagName == null)
		    			return true;
		    		else
		    			return false;
		    	}
		    	
		    	return existingVal.getName().equals(subTagName);
			}

			/**
			 * Each value is written through toString, so a null map or a null value in it throws
			 * NullPointerException.
			 */
			public static void setInitialDefaults(IComponentInstance propValue, Map<String, Object> initialProps) throws ModelEditException 
			{
				for (String subProp : initialProps.keySet())
				{
					propValue.setProperty(subProp, initialProps.get(subProp).toString());
				}
			}
    	}
    	
    	/**
    	 * Switches the selected items between VideoDisplay and VideoPlayer and sets or removes
    	 * skinClass. The change is applied to base items across all states.
    	 */
    	@Singleton public static class SetVideoPlayerControls extends AbstractEditPropertyCommand
    	{
    		private String controlType;
    		private String newClassName;
       		
	     	@Command @RemoteFunction("items,model,controlType") @ListItemsAreSharedObjects
	    	public void setVideoPlayerControls(List<IComponentInstance> items, IMXMLModel model, String controlType) throws ModelEditException
	    	{
    			// A controlType of "none" targets VideoDisplay and any other value targets
    			// VideoPlayer. Only "spark" also sets the VideoPlayerSkin skin class in doEdit.
    			this.controlType = controlType;
	    		newClassName = controlType.equals("none") ? "spark.components.VideoDisplay" : "spark.components.VideoPlayer";
	    		boolean mustSwitchClass = false;
	    		// A class switch is needed if any component's current class differs from the
	    		// target class. Non-component entries are ignored.
	    		for (IMXMLItem item : items)
	    		{
	    			if (item instanceof IComponentInstance) {
	    				IComponentInstance ci = (IComponentInstance)item;
	    				String oldClassName = ci.getAsClass();
	    				if (!newClassName.equals(oldClassName))
	    					mustSwitchClass = true;
	    			}
	    		}
	       		List<IMXMLItem> itemsAsIMXMLItem = CollectionsUtil.cast(items, IMXMLItem.class);
       			// If a switch is needed and StructuralEditApprover refuses it, the panel refreshes
       			// to its unchanged values and nothing is edited.
       			if (mustSwitchClass && (!StructuralEditApprover.isSwitchClassAllowed(itemsAsIMXMLItem, true)))
       			{
					HUDFlexInterface.getInstance().updatePIValues(); //Have PI refresh
					return; //User doesn't want to continue
       			}

       			EditBatchingManager.getInstance().editBatchBegin();
       			try {
		    		// Opens a document edit spanning all states. startDocumentEditAcrossAllStates
		    		// asserts that no document edit is already open.
		    		startDocumentEditAcrossAllStates(items);
		    		try {
			    		// Runs batched, on base items and with geometry fixups, with skinClass
			    		// passed as the property name to those fixups.
			    		doEditAll("skinClass", null, items, Batch.Always, true, true);
		    		}
		    		finally {
			    		endDocumentEdit(GeometryBatch.NormalizeGroups.no);
		    		}
       			}
       			finally
       			{
       				EditBatchingManager.getInstance().editBatchEnd();
       			}
       			
	    	} 

	    	protected void doEdit(IComponentInstance item, String property, String ignored, boolean setBaseValue) throws ModelEditException
	    	{
	    		// Every item is first mapped to its base item, so the class switch and the skin
	    		// change apply across all states.
	    		IBaseComponentInstance compInst = (IBaseComponentInstance) getBase(item);
	    		MXMLModelManipulations.getInstance().switchClassAndFixup(compInst, newClassName);

	    		if (controlType.equals("spark"))
	    		{
	    			compInst.setProperty("skinClass", "spark.skins.spark.VideoPlayerSkin");
	    		}
	    		else
	    		{
	    			IMXMLProperty skinProperty = compInst.getProperty("skinClass");
	    			if (skinProperty != null)
	    			{
	    				skinProperty.remove();
	    			}
	    		}
	    			
			}
	     	
	    	@Override
	    	protected void afterEditBeforeFixups(List<? extends IComponentInstance> items)
	    	{
	    		// The list passed to doEditAll is changed in place. Each entry is replaced by the
	    		// stateful item matching its base item, so the geometry fixups that follow work on
	    		// these items.
	    		@SuppressWarnings("unchecked")
				List<IComponentInstance> itemsICI = (List<IComponentInstance>) items;
	    		
	    		// The cast requires the current model to be stateful.
	    		IStatefulMXMLModel stModel = (IStatefulMXMLModel)getModel(); //since this is only invoked off of the top-most state

	    		//Convert the items to the stateful versions
	    		for (int i=0; i<itemsICI.size(); i++)
	    		{
	    			//Need to get the stateful edit-state version of the items
	    			IComponentInstance origStItem = itemsICI.get(i);
	    			IComponentInstance newStItem = (IComponentInstance) stModel.getStatefulItem(StatefulMXMLModelFactory.getBaseItem(origStItem));
	    			itemsICI.set(i, newStItem);
	    		}
	    		
	    		//Update the selection manager with the new versions of these items
	    		if (items.size() > 0)
	    			WorkspaceManager.getSelectionManager(items.get(0).getModel()).set((Collection) CollectionsUtil.cast(items, IInstance.class));
	    		
	    	}
    	}
    	
    	/**
    	 * Use this command for adding a child that looks like: color="0xFFFFFF" to any object XML tag (fills and strokes)
    	 */
    	@Singleton public static class SetFillStroke extends AbstractEditPropertyCommand
    	{
	    	/**
	    	 * Set by setFillStroke before each edit. geometryHelper starts null each call, is
	    	 * created lazily by ensureGeometryHelper and is disposed when setFillStroke finishes.
	    	 */
	    	private String className;
	    	private XMLName xmlTag;
	    	private boolean isGradient;
	    	private boolean overwriteExisting;
	    	private IGeometryHelper geometryHelper;
	    	
	     	@Command @RemoteFunction("property,className,items,overwriteExisting") @ListItemsAreSharedObjects
	    	public void setFillStroke(String property, String className, List<IComponentInstance> items, boolean overwriteExisting) throws ModelEditException
	    	{
	    		if (!inModel(items))
	    			return;

	     		this.className = className;
	     		this.overwriteExisting = overwriteExisting;
	    		this.xmlTag = getModel().getNamespaceHelper().getTagForClass(className);
	    		
	    		// Only the two linear-gradient classes count as gradients. Every other class gets
	    		// a single color property.
	    		isGradient = className.equals("mx.graphics.LinearGradient") || className.equals("mx.graphics.LinearGradientStroke");
	    		geometryHelper = null;
	    		
	    		try {
		    		// The edit runs inside a geometry operation on the current model, without
		    		// base-value editing and without doEditAll's geometry fixups.
		    		GeometryManager.beginGeometryOperation(getModel());
		    		doEditAll(property, null, items, Batch.Always, false, false);
		    		GeometryManager.finishGeometryOperation(getModel());
	    		}
	    		finally {
		    		// A helper exists only if a stroke was edited. It is disposed here, and the
		    		// field is reset at the start of the next call.
		    		if (geometryHelper != null) geometryHelper.dispose();
	    		}
	    	} 
	    	
	    	@SuppressWarnings("unchecked")
	    	protected void doEdit(IComponentInstance component, String property, String value, boolean alwaysFalse) throws ModelEditException
	    	{
	    		// Without overwriteExisting, an item whose property already holds this class's tag
	    		// is left unchanged.
	    		if (!overwriteExisting && SetPropertyToTag.hasSubTagAlready(component, property, xmlTag))
	    			return;

	    		//Save off any required information from the existing tag
	    		Map<String, String> preservedProperties = null;
	    		String baseColor = null;
	    		// The current value tag is read so its string properties and base color can carry
	    		// over to the replacement.
	    		IProperty existingProp = component.getProperty(property);
	    		if (existingProp != null)
	    		{
    	    		IComponentInstance propValue = (IComponentInstance)existingProp.getFirstNonPropertyChild();
		    		if (propValue != null)
		    		{
		    			// String properties are preserved even when overwriting; overwriting only
		    			// stops the old color from being reused.
		    			preservedProperties = saveStringProperties(propValue);
		    			
		        		if (!overwriteExisting)
		        		{
		        			// The base color comes from a plain color property or, failing that,
		        			// from the first gradient entry. An empty entries array leaves it
		        			// null.
		        			if (propValue.getProperty("color") != null)
		        				baseColor = propValue.getPropertyStringValue("color");
		        			else if (propValue.getProperty("entries") != null)
		        			{
		    	    			IArray entries = propValue.getArrayAccessor("entries");
		    	    			if (entries.size() > 0)
		    	    			{
		    	    				IComponentInstance firstEntry = (IComponentInstance)entries.get(0);
		    	    				baseColor = firstEntry.getPropertyStringValue("color");
		    	    			}
		        			}
		        		}		    			
		    		}
	    		}
	    		
	    		// White is the fallback whenever no color was found, including every overwrite.
	    		if (baseColor == null)
	    			baseColor = "#FFFFFF";  //default starting color
	    		
	    		boolean isStroke = property.equals("stroke");
	    		
	    		IComponentInstance propValue;
	    		if (isStroke)
	    		{
	    			ensureGeometryHelper();
	    			// Stroke weight defaults to 1 unless a preserved weight string exists. A
	    			// weight that does not parse throws NumberFormatException.
	    			double strokeWeight = 1;  //Default weight
	    			if (preservedProperties != null && preservedProperties.containsKey("weight"))
	    				strokeWeight = Double.parseDouble(preservedProperties.get("weight"));

	    			// Strokes are replaced through the geometry helper, which returns the new
	    			// value tag. Fills are created directly with newPropertyValue.
	    			propValue = geometryHelper.setStroke(component, className, strokeWeight, true);
	    		}
	    		else
	    			propValue = (IComponentInstance)component.newPropertyValue(property, xmlTag, 1);

	    		// Preserved strings are copied onto the new tag after restoreStringProperties
	    		// filters them.
	    		if (preservedProperties != null)
	    			restoreStringProperties(propValue, preservedProperties);
	    		
	    		if (isStroke)
   				{
   					// The ToolProperties defaults for caps, joints and miterLimit are set only
   					// where the preserved properties left them unset.
   					if (propValue.getProperty("caps") == null)
   						propValue.setProperty("caps", ToolProperties.DEFAULT_CAPS);
	    			if (propValue.getProperty("joints") == null)
   						propValue.setProperty("joints", ToolProperties.DEFAULT_JOINTS);
   					if (propValue.getProperty("miterLimit") == null)
   						propValue.setProperty("miterLimit", ToolProperties.DEFAULT_MITER_LIMIT);
   				}
	    		
    			if (isGradient)
    			{
    				// When overwriting, any entries already on the new tag are removed before the
    				// two fresh entries are added.
    				if (overwriteExisting)
    				{
	    				//Clean out the entries
	    				IMXMLProperty oldEntriesValue = propValue.getProperty("entries");
	    				if (oldEntriesValue != null)
	    					oldEntriesValue.remove();
    				}

    				// Every gradient gets rotation 90 and two opaque stops: baseColor at ratio 0
    				// and black at ratio 1. Example: a solid #FF0000 fill switched to
    				// LinearGradient without overwrite yields stops #FF0000 and #000000.
    				propValue.setProperty("rotation", 90);
    				IArray entries = propValue.getArrayAccessor("entries");
					IDesignModel.IModelPosition insertAt = entries.getInsertionPosition(3);
    				IComponentInstance gradEntry = (IComponentInstance) entries.newInstance("mx.graphics.GradientEntry", insertAt);
					gradEntry.setProperty("color", baseColor);
    				gradEntry.setProperty("alpha", 1);
    				gradEntry.setProperty("ratio", 0);
					// The insertion position is requested again after the first entry exists, so
					// the second entry is placed relative to the updated array.
					insertAt = entries.getInsertionPosition(3);
					gradEntry = (IComponentInstance) entries.newInstance("mx.graphics.GradientEntry", insertAt);
					gradEntry.setProperty("color", "#000000");
    				gradEntry.setProperty("alpha", 1);
    				gradEntry.setProperty("ratio", 1);
    			}
    			else
    				propValue.setProperty("color", baseColor);
	    	}
    	
	    	/**
	    	 * Keeps only properties whose value is a String, keyed by their local name. Nested tag
	    	 * values are not kept.
	    	 */
	    	private static Map<String, String> saveStringProperties(IComponentInstance item)
	    	{
	    		Map<String, String> preservedProperties = new HashMap<String, String>();
	    		for (IMXMLProperty propToPreserve : item.getProperties())
	    		{
	    			Object valueToPreserve = propToPreserve.getValue();
	    			if (valueToPreserve instanceof String)
	    				preservedProperties.put(propToPreserve.getName().getName(), (String)valueToPreserve);
	    		}
	    		
	    		return preservedProperties;
	    	}
	    	
			/**
			 * Under the code-model lock it drops id and any name that has no attribute info on the
			 * new item. The remaining names are then set as strings outside the lock.
			 */
			private static void restoreStringProperties(IComponentInstance item, Map<String, String> savedProperties) throws ModelEditException 
	    	{
				// Drop the id and any property the new item doesn't support
				synchronized (CMFactory.getLockObject()){
					// Removing through the iterator lets the map be pruned while it is being
					// scanned.
					for (Iterator<String> it = savedProperties.keySet().iterator(); it.hasNext();){
						String prop = it.next();
						PropertyInfo info = MXMLProperties.getAttribute(item, prop);
						if (info == null)
							it.remove();
						else if ("id".equals(prop))
							it.remove();
					}
				}
				for (String prop : savedProperties.keySet())
				{
					String value = savedProperties.get(prop);
					item.setProperty(prop, value);
				}
				
	    	}
			
			/**
			 * Created only on first need, so fill-only calls never make a helper.
			 */
			private void ensureGeometryHelper()
			{
				if (geometryHelper == null)
					geometryHelper = GeometryManager.newOnscreenGeometryHelper(getModel());
			}
    	}
    	
    	/**
    	 * Use this for properties that are arrays.  Add a value to an array
    	 */
    	@Singleton public static class AddArrayEntry extends AbstractEditPropertyCommand
    	{
	    	/**
	    	 * Set by addArrayEntry before doEditAll; doEdit reads the same values for every item.
	    	 */
	    	private Map<String, Object> initialProps;
	    	private String className;
	    	private int insertionIndex;
	    	
	     	@Command @RemoteFunction("property,index,className,initialProps,items,setBaseValue") @ListItemsAreSharedObjects
	    	public void addArrayEntry(String property, double indexDbl, String className, Map<String, Object> initialProps, List<IComponentInstance> items, Boolean setBaseValue) throws ModelEditException
	    	{
	    		if (!inModel(items))
	    			return;

	    		this.initialProps = initialProps;
	    		this.className = className;
	    		// The index arrives as a double from the remote call and is truncated, so 2.0 and
	    		// 2.9 both become 2.
	    		insertionIndex = (int)indexDbl;

	    		// Uses the five-argument overload, which passes false for settingGeometryProperty,
	    		// so no geometry fixups run.
	    		doEditAll(property, null, items, Batch.Always, setBaseValue);
	    	} 
   
	    	protected void doEdit(IComponentInstance component, String property, String ignored, boolean setBaseValue) throws ModelEditException
	    	{
				if (setBaseValue) 
					component = getBase(component);
				
				IArray array = component.getArrayAccessor(property);
	   	    	// Creates an entry of className at the computed position and fills it with
	   	    	// initialProps.
	   	    	IComponentInstance newEntry = (IComponentInstance) array.newInstance(className, getInsertionPosition(array, insertionIndex));
	    	    SetPropertyToTag.setInitialDefaults(newEntry, initialProps);
	    	}
	    	
			/**
			 * Index 0 inserts before the first entry; any other index n inserts after entry n-1.
			 * Example: index 2 on [a,b,c] places the new entry after b, making it the third entry.
			 */
			private static IDesignModel.IModelPosition getInsertionPosition(IArray array, int index) 
			{
				if (index == 0)
					return array.getInsertionPosition(2);  //PSEUDO_BEFORE 
				else
				{
		    		IComponentInstance neighbor = (IComponentInstance) array.get(index-1);
		    		return neighbor.getPosition(1);  //AFTER
				}
			}
    	}

    	/**
    	 * Use this for properties that are arrays.  Remove a value from an array
    	 */
    	@Singleton public static class RemoveArrayEntry extends AbstractEditPropertyCommand
    	{
	    	/**
	    	 * Shared by removeArrayEntry and canRemoveArrayEntry, and each of them sets it before
	    	 * use.
	    	 */
	    	private int removeIndex;
	    	
	     	@Command @RemoteFunction("property,index,items,setBaseValue") @ListItemsAreSharedObjects
	    	public void removeArrayEntry(String property, double indexDbl, List<IComponentInstance> items, Boolean setBaseValue) throws ModelEditException
	    	{
	    		if (!inModel(items))
	    			return;
	    		
	    		// The same truncated index is used for every selected item, so each item's array
	    		// loses the entry at that position.
	    		removeIndex = (int)indexDbl;

	     		doEditAll(property, null, items, Batch.Always, setBaseValue);
	    	} 
  
	     	@Command @RemoteFunction("property,index,items,setBaseValue") @ListItemsAreSharedObjects @Synchronous
	    	public boolean canRemoveArrayEntry(String property, double indexDbl, List<IComponentInstance> items, Boolean setBaseValue) throws ModelEditException
	    	{
	    		if (!inModel(items))
	    			return false;
	    		
	    		removeIndex = (int)indexDbl;

	    		// Asks, without editing, whether every item's entry at this index may be deleted.
	    		return canEditAll(property, null, items, setBaseValue);
	    	} 
  
	    	protected void doEdit(IComponentInstance component, String property, String ignored, boolean setBaseValue) throws ModelEditException
	    	{
				if (setBaseValue) 
					component = getBase(component);
				
				IArray array = component.getArrayAccessor(property);
	   	    	// Picks the entry at removeIndex from each item's array, or from its base item's
	   	    	// array if requested, and removes it.
	   	    	IMXMLItem entry = array.get(removeIndex);
    	    	entry.remove();
	    	}
	     	
			@Override
			protected boolean canEdit(IComponentInstance component, String property, String value, boolean setBaseValue) 
			{
	     		if (setBaseValue) 
					component = getBase(component);
	     		
				// The conflict check covers only the single entry at removeIndex.
				IArray array = component.getArrayAccessor(property);
	   	    	IMXMLItem entry = array.get(removeIndex);
	   	    	List<IMXMLItem> items = Collections.singletonList(entry);
	   	    			 
	 			boolean ret = true;
    	    	if (!setBaseValue)   //We apparently always edit the top state
    	    		ret = EditConflictManager.canDeleteFromCurrentState(items); 
    	    	else
    	    		ret = EditConflictManager.canDelete(items, true, true); //Check the base model
    	    	
				return ret;
			}

    	}

    	/**
    	 * Use this for properties that are arrays.  Remove all values from an array
    	 */
    	@Singleton public static class RemoveAllArrayEntries extends AbstractEditPropertyCommand
    	{
	     	/**
	     	 * Removes every entry of the array property from each item, or from its base item when
	     	 * requested, without geometry fixups.
	     	 */
	     	@Command @RemoteFunction("property,items,setBaseValue") @ListItemsAreSharedObjects
	    	public void removeAllArrayEntries(String property, List<IComponentInstance> items, Boolean setBaseValue) throws ModelEditException
	    	{
	    		if (!inModel(items))
	    			return;

	     		doEditAll(property, null, items, Batch.Always, setBaseValue);
	    	} 

	     	@Command @RemoteFunction("property,items,setBaseValue") @ListItemsAreSharedObjects @Synchronous
	    	public boolean canRemoveAllArrayEntries(String property, List<IComponentInstance> items, Boolean setBaseValue) throws ModelEditException
	    	{
	    		if (!inModel(items))
	    			return false;

	     		return canEditAll(property, null, items, setBaseValue);
	    	} 

	     	@SuppressWarnings("rawtypes")
			protected void doEdit(IComponentInstance item, String property, String value, boolean editBaseValue)
				throws ModelEditException
			{
	     		if (editBaseValue) 
					item = getBase(item);

				IArray array = item.getArrayAccessor(property);
				for (IMXMLItem entry : array)
	    	    	entry.remove();
			}
	    	
	    	@SuppressWarnings("rawtypes")
			@Override
			protected boolean canEdit(IComponentInstance item, String property, String value, boolean editBaseValue) 
			{
	     		if (editBaseValue) 
	     			item = getBase(item);
	     		
	     		// Collects every entry so the conflict check judges the whole array in one call.
	     		IArray array = item.getArrayAccessor(property);
	   	    	List<IMXMLItem> items = new ArrayList<IMXMLItem>();
				for (IMXMLItem entry : array)
					items.add(entry);
	   	    			 
	 			boolean ret = false;
    	    	if (!editBaseValue)   //We apparently always edit the top state
    	    		ret = EditConflictManager.canDeleteFromCurrentState(items); 
    	    	else
    	    		ret = EditConflictManager.canDelete(items, true, true);
    	    	
				return ret;
			}
    	}
    	
    	
    	// Base for commands that edit through the art board's design surface
    	public static abstract class ArtBoardPropertyCommand extends AbstractEditPropertyCommand
    	{
	    	/**
	    	 * Filled by initAndEditAll before it calls doEditAll, so each subclass's doEdit uses
	    	 * the surface, commander, property type and value type of the current call.
	    	 */
	    	protected DesignSurface surface;
	    	protected DesignCommander commander;
	    	protected FCPropertiesInfo.FCPropertyInfo.PropertyType ptype;
	    	protected String vtype;

	    	/**
	    	 * Returns whether or not the operation can be performed through the art board.  Note that it can be
	    	 * true even if no actual changes are made.
	    	 */
	    	protected boolean initAndEditAll(String property, String value, List<IComponentInstance> items) throws ModelEditException
	    	{			
	    		// Returns false only when the current model has no installed onscreen surface;
	    		// callers read false as "not ready yet".
	    		ArtBoardPart artBoard = ArtBoardPart.getCurrentInstance();
	    		surface = artBoard.getOnscreenSurfaceForModel(UIModel.getInstance().getCurrentMXMLModel());
	    		if(surface == null || !surface.isInstalled())
	    			return false;
	    		
	    		commander = surface.getCommander();
	    		// With no commander, or no attribute info, nothing is edited but true is still
	    		// returned.
	    		if(commander == null)
	    			return true;
	    		
	    		//use the cached props, else look the property up
	    		PropertyInfo info = (currentProperties == null)? 
	    				null: currentProperties.get(property);
	    				
	    		// The cached info is tried first. Only when it has no entry is the first item
	    		// looked up, under the code-model lock.
	    		if (info == null && items.size() > 0)
	    		{
					synchronized (CMFactory.getLockObject()){
						info = MXMLProperties.getAttribute(items.get(0), property);
					}
	    		}
	    		
	    		if (info == null)
	    			return true;
	    		
	    		ptype = info.getPropertyType();
	    		vtype = info.getValueType();
	            // A uint value that parses as a color is sent as a Number. Example: RGB(255,128,0)
	            // gives (255<<16)+(128<<8)+0 = 16744448, sent as "16744448".
	            if (vtype.equals(ITypeConstants.uint))
	            {
	            	RGB rgb = ColorUtils.makeRGBFromString(value);
	            	if (rgb != null)
	            	{
	                	//Convert the color value
	            		vtype = "Number";
	            		int numValue = (rgb.red << 16) + (rgb.green << 8) + rgb.blue;  
		            	value = Integer.toString(numValue);
	            	}
	            }
	    		
	    		// Art-board edits use Batch.Never, so they apply item by item with no undo
	    		// transaction, model batch or fixups.
	    		doEditAll(property, value, items, Batch.Never, false);
	    		
	    		return true;
	    	}
 		}
    	
    	/**
    	 * Pushes a value onto items through the surface's commander instead of the model edit path
    	 * used by SetPropertyCommand. revertPokes refreshes items to drop such values.
    	 */
    	public static class PokePropertyCommand extends ArtBoardPropertyCommand
    	{
	     	@Command @RemoteFunction("property,value,items") @ListItemsAreSharedObjects
	    	public void pokeProperty(String property, String value, List<IComponentInstance> items) throws ModelEditException
	    	{
	    		if (!inModel(items))
	    			return;

	    		// The four actual-bounds properties return before any document edit is opened.
	    		if (property.equals("actualWidth") ||
	    			property.equals("actualHeight") ||
	    			property.equals("actualX") ||
	    			property.equals("actualY"))
	    			return; 	//Can't be done through the art board
	     	
	    		// The document edit opened here stays open when the call returns. revertPokes, or
	    		// a later set or clear command, ends it.
	    		maybeStartDocumentEdit(items);
	    		initAndEditAll(property, value, items);
	    	}

	    	protected void doEdit(IComponentInstance item, String property, String value, boolean unused) throws ModelEditException
	    	{
    			// Mixed-content items get a model edit batch and tab fixing around the poke. The
    			// finally closes that batch on every path, including the early returns.
    			boolean isMixedContent = ArtBoardRichTextEditor.isMixedContentComponent(item);
    			if (isMixedContent)
    			{
    				getModel().beginEditBatch();

    				//Fix the tabs in the UI
    				ArtBoardRichTextEditor.fixTabsInDisplay(item);
    			}
    			
    			try {
    				// For a managed stroke the weight goes to the containing component through the
    				// geometry commander, and the generic poke is skipped.
    				if (property.equals("weight"))
    				{
    					IComponentInstance strokedItem = ModelUtils.findContainingComponent(item);
    					if (GeometryManager.isStrokeManaged(strokedItem))
    					{
    						surface.getGeometryCommander().setStrokeWeight(strokedItem, Double.valueOf(value));
    						return;
    					}
    				}
    				else if (property.equals("rotation") && item.isVisual())
    				{
    		            // Rotation on a visual item always returns here. Non-Line items get a
    		            // temporary rotation from their current x, y and rotation to the new
    		            // value; Lines get nothing.
    		            if (!item.isInstanceOf("spark.primitives.Line"))  //Lines don't get a temporary rotation
    		            {
    			            // You can't edit the rotation if there are constraints.
    		        		assert !FCConstraintChecker.hasConstraints(item);
	    		            surface.getGeometryCommander().setTemporaryRotation(item,
							            FCGeometryPropertyManager.getProperty(item, "x"),
							            FCGeometryPropertyManager.getProperty(item, "y"),
							            FCGeometryPropertyManager.getProperty(item, "rotation"),
							            Double.valueOf(value));
    		            }
    		            return;
    				}
    				
	    			// Only String, Number and int values, plus three Object-typed properties, are
	    			// poked. Other types fall through to the display strip alone.
	    			if (vtype.equals("String") || vtype.equals("Number") || vtype.equals("int") || isPokableObject(property))	//Only these value types are pokable
	    			{
			    		// ptype chooses between a property poke and a style poke; any other type
			    		// pokes nothing.
			    		if(ptype == FCPropertiesInfo.FCPropertyInfo.PropertyType.Property)
			    			commander.pokeItemProperty(item, property, value, vtype);
			    		else if(ptype==FCPropertiesInfo.FCPropertyInfo.PropertyType.Style)
			    			commander.pokeItemStyle(item, property, value, vtype);
	    			}
	    			
	    			//Strip the property from the displayed content
	    			if (isMixedContent)
	    				ArtBoardRichTextEditor.stripPropertyFromDisplay(property, item);
    			}
    			finally {
    				if (isMixedContent)
        				getModel().endEditBatch();
    			}
	    	}
	    	
	    	/**
	    	 * An Object-typed value is pokable only for lineHeight, trackingLeft and
	    	 * trackingRight.
	    	 */
	    	private boolean isPokableObject(String property)
	    	{
	    		if (vtype.equals("Object"))
	    		{
	    			if (property.equals("lineHeight") || property.equals("trackingLeft") || property.equals("trackingRight"))
	    				return true;
	    		}
	    		
	    		return false;
	    	}

    	}

    	/**
    	 * Resets poked properties through the commander. For a managed stroke, weight is set to 0
    	 * through the geometry commander instead.
    	 */
    	public static class UnpokePropertyCommand extends ArtBoardPropertyCommand
    	{
	     	@Command @RemoteFunction("property,items") @ListItemsAreSharedObjects 
	    	public void unpokeProperty(String property, List<IComponentInstance> items) throws ModelEditException
	    	{
	    		if (!inModel(items))
	    			return;

	    		if (property.equals("actualWidth") ||
		    		property.equals("actualHeight") ||
		    		property.equals("actualX") ||
		    		property.equals("actualY"))
	    			return; 	//These can't be done through the art board
	     	
	    		maybeStartDocumentEdit(items);
	    		// The null value is ignored by doEdit, and the document edit again stays open
	    		// after the call.
	    		initAndEditAll(property, null, items);
	    	}

	    	protected void doEdit(IComponentInstance item, String property, String unused1, boolean unused2) throws ModelEditException
	    	{
				if (property.equals("weight"))
				{
					IComponentInstance strokedItem = ModelUtils.findContainingComponent(item);
					if (GeometryManager.isStrokeManaged(strokedItem))
					{
						surface.getGeometryCommander().setStrokeWeight(strokedItem, 0.0);
						return;
					}
				}
				
	    		// Resets the property or style according to ptype, then undoes the tab fixing that
	    		// the poke applied to mixed-content items.
	    		if(ptype == FCPropertiesInfo.FCPropertyInfo.PropertyType.Property)
	    			commander.pokeResetItemProperty(item, property);
	    		else if(ptype==FCPropertiesInfo.FCPropertyInfo.PropertyType.Style)
	    			commander.pokeResetItemStyle(item, property);
	    		
    			//Reset the tabs in the UI
    			if (ArtBoardRichTextEditor.isMixedContentComponent(item))
    				ArtBoardRichTextEditor.unfixTabsInDisplay(item);
	    	}
    	}

    	/**
       	 * Revert the changes from this session.
       	 */
     	@RemoteFunction @Synchronous
    	public void revertPokes(List<String> itemIds)
    	{ 
     		// Refreshes each listed item on the onscreen surface inside one edit batch, then
     		// closes any document edit left open by a poke.
     		IMXMLModel model = UIModel.getInstance().getCurrentMXMLModel();
     		
            ArtBoardPart artBoard = ArtBoardPart.getCurrentInstance();
    		DesignSurface surface = artBoard.getOnscreenSurfaceForModel(model);

    		List<? extends IComponentInstance> items = getItemsForIds(model, itemIds);
    		EditBatchingManager.getInstance().editBatchBegin();
    		try {
	    		for (IComponentInstance item : items)
	    			surface.refreshItem(item);
    		}
    		finally {
    			EditBatchingManager.getInstance().editBatchEnd();
   		 	}
    		
    		// Ends the shared document edit without group normalization. endDocumentEdit does
    		// nothing when no edit is open.
    		endDocumentEdit(GeometryBatch.NormalizeGroups.no);
    	} 
     	
     	
    	
    	////////////////////////////////////////
    	// /Various commands for individual properties
    	////////////////////////////////////////
    	
    	@Singleton public static class SetPropertyCommand extends AbstractEditPropertyCommand
    	{
	    	///////////////////////////////
	    	// Set Property
	    	///////////////////////////////
	    	
	    	/**
	    	 * Set the given property to value.
	    	 * @param property the property name to manipulate. 
	    	 * @param value the new value of the property
	    	 * @param items the array of item nodes to apply the change to
	    	 * @param setBaseValue on true the property will be set to the base state value, otherwise it will be set to the current value
	    	 */
	    	@Command @RemoteFunction("property,values,items,setBaseValue") @ListItemsAreSharedObjects
	    	public void setProperty(String property, String value, List<? extends IComponentInstance> items, Boolean setBaseValue) throws ModelEditException
	    	{
	    		if (!inModel(items))
	    			return;

	    		// Geometry edits attach a counter of model change events, so an edit that changed
	    		// nothing can be detected.
	    		boolean isGeometryProperty = isGeometryProperty(property, items);
	    		ModelChangeCounter counter = null;
        		if (isGeometryProperty)
        		{        	
        			counter = new ModelChangeCounter();
        			// The listener is added before the edit and removed in the finally below, even
        			// when the edit throws.
        			getModel().addModelListener(counter);
        		}
        		
    			try
    			{	
		    		// Opens the shared document edit, or joins one already open, and ends it right
		    		// after doEditAll.
		    		maybeStartDocumentEdit(items);
		    		doEditAll(property, value, items, Batch.Always, setBaseValue, isGeometryProperty);
		    		endDocumentEdit(GeometryBatch.NormalizeGroups.no);
		    		
		    		//Remember the resized items
		    		if (property.equals("actualWidth") || property.equals("actualHeight")) 
		    			UIModel.getInstance().setLastResizedItems(items);
		    			
		    		if (counter != null)
	    			{
		    			if (!counter.hasChanged())
		    			{
	    					//If we get here, then the model didn't change on the command we acted on.
		    				
			    			//Update the PI values asynchronously.  This causes it to send the value back, and will bring the properties back in sync.
			    			Display.getCurrent().asyncExec(new Runnable() 
			    			{
								public void run() {
									HUDFlexInterface.getInstance().updatePIValues();
									HUDFlexInterface.getInstance().updateHUDSizeWarning();
								}
							});	    			
		    			}
	    			}		    		
    			}
    			finally
    			{
    				if (counter != null)
	    				getModel().removeModelListener(counter);
    			}
	    	}
    	
    		/**
    		 * Uses the base item when setBaseValue is true. Weight, actual bounds and visual
    		 * rotation each go through a short-lived geometry helper; every other property goes
    		 * through FCGeometryPropertyManager.setProperty.
    		 */
    		protected void doEdit(IComponentInstance component, String property, String value, boolean setBaseValue) throws ModelEditException
	    	{
				if (setBaseValue) 
					component = getBase(component);
				
	    		if (property.equals("weight"))
		    	{
	    			IGeometryHelper geometryHelper = GeometryManager.newOnscreenGeometryHelper(component.getModel());
					try {
		    			// Weight is applied to the containing component's stroke. The last flag is
		    			// false for spark.primitives.Path and true otherwise. A value that does
		    			// not parse throws NumberFormatException.
		    			component = ModelUtils.findContainingComponent(component);
		    			geometryHelper.setStroke(component, null, Double.parseDouble(value), !component.isInstanceOf("spark.primitives.Path"));
					}
					finally {
		    			geometryHelper.dispose();
					}
		    	}
	    		else if (property.equals("actualWidth"))
		    	{
	    			IGeometryHelper geometryHelper = GeometryManager.newOnscreenGeometryHelper(component.getModel());
					try {
		    			// Width and height are set separately, passing null for the dimension left
		    			// unchanged.
		    			geometryHelper.setActualSize(component, Double.parseDouble(value), null, false);
					}
					finally {
						geometryHelper.dispose();
					}
		    	}
	    		else if (property.equals("actualHeight"))
		    	{
	    			IGeometryHelper geometryHelper = GeometryManager.newOnscreenGeometryHelper(component.getModel());
					try {
		    			geometryHelper.setActualSize(component, null, Double.parseDouble(value), false);
					}
					finally {
						geometryHelper.dispose();
					}
		    	}
		    	else if (property.equals("actualX"))
		    	{
	    			IGeometryHelper geometryHelper = GeometryManager.newOnscreenGeometryHelper(component.getModel());
					try {
		    			// Position edits pass null for the axis left unchanged.
		    			geometryHelper.setActualPosition(component, Double.parseDouble(value), null, false);
					}
					finally {
						geometryHelper.dispose();
					}
		    	}
		    	else if (property.equals("actualY"))
		    	{
	    			IGeometryHelper geometryHelper = GeometryManager.newOnscreenGeometryHelper(component.getModel());
					try {
		    			geometryHelper.setActualPosition(component, null, Double.parseDouble(value), false);
					}
					finally {
						geometryHelper.dispose();
					}
		    	}
	    		else if (property.equals("rotation") && component.isVisual())
		    	{
	    			IGeometryHelper geometryHelper = GeometryManager.newOnscreenGeometryHelper(component.getModel());
					try {
		    			geometryHelper.rotate(component, Double.parseDouble(value), false);
					}
					finally {
						geometryHelper.dispose();
					}
		    	}
	    		else
	    		{
	    			// For mixed content, stripping the property from the content, setting it and
	    			// fixing tabs happen in one model edit batch.
	    			if (ArtBoardRichTextEditor.isMixedContentComponent(component))
	    			{
		    			getModel().beginEditBatch();
		    			try {
			    			ArtBoardRichTextEditor.stripPropertyFromContent(property, component);
		    		    	FCGeometryPropertyManager.setProperty(component, property, value);
			    			ArtBoardRichTextEditor.fixTabsAfterPropertyChange(component);
		    			}
		    			finally {
		    				getModel().endEditBatch();
		    			}
	    			}
	    			else
	    				FCGeometryPropertyManager.setProperty(component, property, value);
	    		}
	    	}
    		
    		  /**
    		   * Counts modelChanged events and ignores modelAboutToBeChanged. hasChanged is true
    		   * after at least one event.
    		   */
    		  private static class ModelChangeCounter implements IDesignModelListener
    		  {
    			    public void modelChanged(DesignModelEvent event)
    			    {
    			      count ++;
    			    }

    			    public void modelAboutToBeChanged(DesignModelEvent event)
    			    {
    			    }

    			    private int count = 0;

    			    public boolean hasChanged()
    			    {
    			      if(count > 0)
    			        return true;
    			      return false; 
    			    }
  			}
    	}
    	
    	/**
    	 * Reads values for the panel instead of editing. doEditAll is overridden to compute
    	 * commonValue, and doEdit is never called.
    	 */
    	public static class GetDefaultValuesCommand extends ArtBoardPropertyCommand
    	{
    		/**
    		 * Result for the property being processed; null means the items disagree or no value
    		 * could be read.
    		 */
    		private String commonValue;
    		private IGeometryHelper geometryHelper;
    		
    		@RemoteFunction @Synchronous @ListItemsAreSharedObjects
    		public List<String> getDefaultValues(List<IComponentInstance> items, List<String> properties) throws ModelEditException
    		{
    			// Holds one entry per requested property, or is empty if any item is outside the
    			// current and base models.
    			List<String> result = new ArrayList<String>(properties.size());
	    		if (!inModel(items))
	    			return result;

	    		try {
		    		for (String property : properties)
		    		{
		    			commonValue = null;
		    			// A false result means no surface is installed yet. A listener is then
		    			// registered to refresh the panel once all surfaces are installed, and
		    			// null is reported for the property.
		    			if (!initAndEditAll(property, IMXMLConstants.emptyString, items))
		    				listenForPropertiesReady();
		    			
		    			result.add(commonValue);
		    		}

		    		return result;
	    		}
	    		finally
	    		{
	    			// The helper and the bounds cache last only for this call and are cleared even
	    			// on an exception, so the next call measures again.
	    			if (geometryHelper != null)
	    				geometryHelper.dispose();
	    			geometryHelper = null;
	    			boundsCache.clear();
	    		}
    		}
	    	
    		/**
    		 * Visual bounds per component, shared across the properties of one call so the four
    		 * actual-bounds properties measure each component only once.
    		 */
    		private Map<IComponentInstance, FloatRectangle> boundsCache = new HashMap<IComponentInstance, FloatRectangle>();
    		
	    	protected void doEditAll(String property, String value, List<? extends IComponentInstance> items, Batch batch, boolean editBaseValue, boolean settingGeometryProperty) throws ModelEditException
	    	{
	    		// Actual-bounds properties are answered from visual bounds rounded to one decimal.
	    		// The first item's value becomes the candidate, and any later mismatch sets
	    		// commonValue to null and stops.
	    		if (property.equals("actualWidth") || 
	    			property.equals("actualHeight") || 
	    			property.equals("actualX") || 
	    			property.equals("actualY"))
	    		{
	    			ensureGeometryHelper();
	    			
	    			boolean firstItem = true;
		    		for (IComponentInstance component : items)
		    		{
		    			FloatRectangle bounds = boundsCache.get(component);
	    				if (bounds == null)
	    				{
		    				bounds = geometryHelper.getVisualBounds(component);
	    					boundsCache.put(component, bounds);
	    				}
		    			
		    			if (property.equals("actualWidth"))
		    				value = roundGeom(bounds.width);
		    			else if (property.equals("actualHeight"))
		    				value = roundGeom(bounds.height);
		    			else if (property.equals("actualX"))
		    				value = roundGeom(bounds.x);
		    			else if (property.equals("actualY"))
		    				value = roundGeom(bounds.y);
		    			
		    			// Example: widths 100.04 and 100.0 both round to "100.0" and match; 100.0
		    			// and 100.1 give null.
		    			if (firstItem)
		    			{
		    				commonValue = value;
		    				firstItem = false;
		    				continue;
		    			}
		    			
		    			if (commonValue != null &&
		    				!commonValue.equals(value))
		    			{
		    				commonValue = null;
		    				return;
		    			}
		    		}
	    			
	    			return;
	    		}
	    		
	    		// groupName always reports "radioGroup". Other properties ask the commander for
	    		// one value across all items, as a property or a style according to ptype.
	    		if (property.equals("groupName"))  //For Buttons
	    			commonValue = "radioGroup";
	    		else if (ptype == FCPropertiesInfo.FCPropertyInfo.PropertyType.Property)
	    			commonValue = commander.getItemPropertyMulti(items, property);
	    		else if (ptype == FCPropertiesInfo.FCPropertyInfo.PropertyType.Style)
	    			commonValue = commander.getItemStyleMulti(items, property);
	    	}
    		
    		/**
    		 * Unreachable through this class, because the overridden doEditAll never calls doEdit.
    		 */
    		protected void doEdit(IComponentInstance component, String property, String unused1, boolean unused2) throws ModelEditException
	    	{
    			throw new UnsupportedOperationException();
	    	}
    		
    		private void ensureGeometryHelper()
			{
				if (geometryHelper == null)
					geometryHelper = GeometryManager.newOnscreenGeometryHelper(getModel());
			}
    		
    	    /**
    	     * At most one listener is registered at a time; the flag is cleared when the listener
    	     * fires.
    	     */
    	    private void listenForPropertiesReady()
    	    {
    	    	if (isListeningForPropertiesReady)
    	    		return;
    	    	
    			myArtBoardListener = new ArtBoardListener();
    	        ArtBoardPart.getCurrentInstance().addListener(myArtBoardListener);
    	        isListeningForPropertiesReady = true;
    	    }
    	    
    	    private boolean isListeningForPropertiesReady=false;
    	    private IArtBoardListener myArtBoardListener;
    	    private class ArtBoardListener implements IArtBoardListener
    		{
				/**
				 * On AllSurfacesInstalled the listener unregisters itself, clears the flag and
				 * asks the panel to fetch its values again.
				 */
				public void artBoardNotification(IArtBoardListener.NotificationType inType) 
				{
					if(inType == IArtBoardListener.NotificationType.AllSurfacesInstalled)
					{
						//This causes the properties panel to refresh
						ArtBoardPart.getCurrentInstance().removeListener(myArtBoardListener);
		    	    	isListeningForPropertiesReady=false;
		    	        HUDFlexInterface.getInstance().updatePIValues(); 					
					}
				}
    		}
    	    
    	    /**
    	     * Geometry values are reported in tenths.
    	     */
    	    private static final int GEOM_ROUNDING_FACTOR = 10;
    	    
    		private static String roundGeom(float geomValue)
    		{
    		    // Example: 12.345 gives 123.45, Math.round gives 123, and dividing by 10 gives
    		    // "12.3". A whole value such as 7 gives "7.0".
    		    float rounded = (float)(Math.round(geomValue*GEOM_ROUNDING_FACTOR) / (float)GEOM_ROUNDING_FACTOR);
    		    return String.valueOf(rounded);
    		}
    	}
    	
    	/**
    	 * False at the first null item or the first item found in neither the current stateful
    	 * model nor its base model. An empty list passes.
    	 */
    	private static boolean inModel(List<? extends IComponentInstance> items)
    	{
    		IStatefulMXMLModel sModel = UIModel.getInstance().getCurrentMXMLModel();
    		IBaseMXMLModel bModel = sModel.getBaseModel();
    		for (IComponentInstance item : items)
    		{
    			if (item == null)
    				return false;
    			if (!sModel.contains(item) && !bModel.contains(item))
    				return false;
    		}
    		return true;
    	}

    	

    	////////////////////////////////////////
    	/// Filter list access
    	////////////////////////////////////////
    	

  	@RemoteFunction @Synchronous
	public List<String> getSupportedFonts()
	{
		// LinkedHashSet keeps insertion order and drops duplicates, so a system font with a common
		// font's name stays only in the top group.
		LinkedHashSet<String> result = new LinkedHashSet<String>();
		
		//First the common fonts
		result.add("Arial");
		result.add("Verdana");
		result.add("Times New Roman");
		result.add("Georgia");
		result.add("Courier New");
		
		//Insert divider
		result.add("----");
		
		//Next the system fonts
		result.addAll(ProjectFontsManager.getSystemFonts());
		
		return new ArrayList<String>(result);
	}
  	
	// Defer to the preferences module for storage of this data.
    
    @RemoteFunction @Synchronous
    public List<String> getExpandedSections()
    {
    	// Returns the names of the sections whose preference flag is true, in the enum's
    	// declaration order.
    	ArrayList<String> result = new ArrayList<String>();
    	for (ThermoPrefs.PiSection section : ThermoPrefs.PiSection.values())
    	{
    		String sectionId = section.name();
        	if (ThermoPrefs.getPreferences().getBoolean("thermo.pref.pi.expand." + sectionId))
        		result.add(sectionId);
    	}
    	return result;
    }
    
    @RemoteFunction
    public void setSectionExpanded(String sectionId, boolean expanded)
    {
    	// Stores the flag under the same key pattern that getExpandedSections reads. The section
    	// id is not checked against the enum.
    	ThermoPrefs.getPreferences().setValue("thermo.pref.pi.expand." + sectionId, expanded);
    }
    
    /*
     *  When the filter is changed within the node, its state is retained if it is
     *  collapsed and reexpanded.
     */
    private Map<String, Boolean> filterNodeIdsToExpandedState = new HashMap<String, Boolean>();

   	/**
   	 * Node ids never stored default to expanded.
   	 */
   	@RemoteFunction @Synchronous
	public Boolean getExpandedFilterStateForNodeId(String nodeId)
	{
   		if (filterNodeIdsToExpandedState.containsKey(nodeId))
   			return filterNodeIdsToExpandedState.get(nodeId);
   		return true;
   	}
   	@RemoteFunction
	public void setFilterExpandedForNode(String nodeId, Boolean isExpanded)
	{
   		// A null or empty id is ignored. A comma-separated id stores the same state for each part,
   		// so "a,b" sets both a and b.
   		if ((nodeId == null) || (nodeId.equals("")))
   			return;
   		
   		for (String singleNodeId : nodeId.split(","))
   		{
   			filterNodeIdsToExpandedState.put(singleNodeId, isExpanded);   			
   		}
   	}
   	
	} //PropertiesCommands
    
	//////////////////////////////////////////////////////////////////////////////////
	// Static Methods
	//////////////////////////////////////////////////////////////////////////////////
	private static PropertiesCommands instance;
	/**
	 * Creates one PropertiesCommands lazily under the class lock; every later call returns that
	 * same object.
	 */
	public static synchronized PropertiesCommands getCommands() 
	{
		if(instance==null)
			instance = new PropertiesCommands();
		return instance;
	}
	
	/**
	 * Returns the base-state item when the item's model is stateful; otherwise returns the item
	 * unchanged.
	 */
	public static IComponentInstance getBase(IComponentInstance item) {
		if (item.getModel() instanceof IStatefulMXMLModel)
			return (IComponentInstance) ((IStatefulMXMLModel)item.getModel()).getBaseItem(item);
		else
			return item;
	}
	   
    /**
	 * Convenience method to get model nodes from the given IDs.  Returns an empty list if the model has no sharing adapter.
	 */
	private static List<? extends IComponentInstance> getItemsForIds(IDesignModel model, List<String> itemIds)
	{
		// The assert refuses a null id list.
		assert itemIds != null : "Passing null to PI commands is unsafe and no longer supported";
		
		// Ids are resolved through the model's sharing adapter. Unknown ids and non-component
		// items are skipped, and the order of the remaining ids is kept.
		String modelId = SharedModelManager.getInstance().findModelId(model);
    	MXMLModelSharingAdapter modelAdapter = (MXMLModelSharingAdapter) SharedModelManager.getInstance().getAdapter(modelId);
		List<IComponentInstance> items = new ArrayList<IComponentInstance>();
    	if (modelAdapter != null) {
    		for (String id : itemIds)
    		{
    			IMXMLItem item = modelAdapter.getNode(id);
    			if (item != null && item instanceof IComponentInstance)
    				items.add((IComponentInstance)item);
    		}    			
    		return items;
    	}
    	// A model without a sharing adapter yields the empty list.
    	return items;
	}
	
	/********  Helper methods to update the art board immediately when PI changes are made, and to put the changes in the same transaction as other art-board operations ********/
	private static DocumentEditWrapper documentEditWrapper = null;
	/**
	 * Begins a document edit over all states and hides constraints on the art board until
	 * endDocumentEdit shows them again. The assert requires that no edit is open; without
	 * assertions an open edit is kept as it is.
	 */
	private static void startDocumentEditAcrossAllStates(List<? extends IComponentInstance> items) throws ModelEditException
	{
		assert documentEditWrapper == null;
		if (documentEditWrapper == null)
		{
    		documentEditWrapper = DocumentEditWrapper.beginForStatefulItems(
	    			UIModel.getInstance().getCurrentMXMLModel(), 
	    			items, 
	    			GeometryBatch.States.all, 
	    			"PI cross-state operation",
	    			DocumentEditWrapper.UIUpdates.hold,
	    			GeometryBatch.RemoveItemConstraints.yes,
	    			DocumentEditWrapper.EditBatch.no);
	    			
	    	//The art board won't update when edits are made with a damaged model.  So, we need to update it separately.
    		ArtBoardPart.getCurrentInstance().showConstraints(false);
		}
	}
	/**
	 * Begins a current-state-only document edit unless one already exists, so nested commands
	 * share the outer edit and its constraint hiding.
	 */
	private static void maybeStartDocumentEdit(List<? extends IComponentInstance> items) throws ModelEditException
	{
		if (documentEditWrapper == null)
		{
    		documentEditWrapper = DocumentEditWrapper.beginForStatefulItems(
	    			UIModel.getInstance().getCurrentMXMLModel(), 
	    			items, 
	    			GeometryBatch.States.currentOnly, 
	    			"PI Operation",
	    			DocumentEditWrapper.UIUpdates.hold,
	    			GeometryBatch.RemoveItemConstraints.yes,
	    			DocumentEditWrapper.EditBatch.no);
	    			
	    	//The art board won't update when edits are made with a damaged model.  So, we need to update it separately.
    		ArtBoardPart.getCurrentInstance().showConstraints(false);
		}
	}
	/**
	 * Shows constraints again, ends the wrapper with the given normalization and clears the static
	 * field so the next command can begin a new edit. Does nothing when no edit is open.
	 */
	private static void endDocumentEdit(GeometryBatch.NormalizeGroups normalizeGroups) 
	{
		if (documentEditWrapper != null)
		{
	    		ArtBoardPart.getCurrentInstance().showConstraints(true);
	    		documentEditWrapper.end(normalizeGroups);
	    		documentEditWrapper = null;
		}
	}

    
}
