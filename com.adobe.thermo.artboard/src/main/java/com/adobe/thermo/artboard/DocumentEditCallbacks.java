/*
 * Applies edit requests that arrive as player callbacks to the MXML model of the art board's
 * active surface. The three geometry callbacks (moves, batched edits and property updates) open a
 * geometry operation on the calling thread, post the edit with ArtBoardPart.asyncExec, and close
 * the operation inside the posted runnable once the edit has run. Model changes are grouped in
 * model edit batches and undo transactions, so each callback becomes one undoable step. Components
 * changed by property edits are collected and passed to GeometryManager for fixups only after
 * their edit batch has closed.
 */
package com.adobe.thermo.artboard;

import com.adobe.flexbuilder.designmodel.IDesignModel;
import com.adobe.flexbuilder.designmodel.ModelEditException;
import com.adobe.flexbuilder.mxmlmodel.ExternalComponentCreator;
import com.adobe.flexbuilder.mxmlmodel.IBaseMXMLItem;
import com.adobe.flexbuilder.mxmlmodel.IBaseMXMLProperty;
import com.adobe.flexbuilder.mxmlmodel.IComponentInstance;
import com.adobe.flexbuilder.mxmlmodel.IInstance;
import com.adobe.flexbuilder.mxmlmodel.IMXMLItem;
import com.adobe.flexbuilder.mxmlmodel.IMXMLModel;
import com.adobe.flexbuilder.mxmlmodel.IMXMLProperty;
import com.adobe.flexbuilder.mxmlmodel.states.IStatefulComponentInstance;
import com.adobe.flexbuilder.project.FlexBuilderInstallation;
import com.adobe.flexbuilder.util.logging.GlobalLog;
import com.adobe.flexide.designitems.surface.Commander;
import com.adobe.flexide.designitems.surface.DesignSelection;
import com.adobe.flexide.designitems.utils.FloatPoint;
import com.adobe.flexide.fcproject.FCGeometryPropertyManager;
import com.adobe.flexide.playerview.IPlayerListener;
import com.adobe.thermo.core.remoteobject.IncomingCommandHandler;
import com.adobe.thermo.geometry.GeometryManager;
import com.adobe.thermo.interfaces.HUDFlexInterface;
import com.adobe.thermo.models.UIModel;
import com.adobe.thermo.undo.ThermoUndoSystem;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

public class DocumentEditCallbacks implements IPlayerListener
{
	/**
	 * Every method reaches the model, item map and geometry commander through getActiveSurface()
	 * at call time, so the work targets whichever surface is active when each line runs.
	 */
	private final ArtBoardPart artBoardPart;
	
	DocumentEditCallbacks(ArtBoardPart artBoardPart) {
		this.artBoardPart = artBoardPart;
	}
	
	/**
	 * --------------------------------------------------------------------------------------------
	 * ------------- BEGIN CALLBACKS from Flex Tool
	 * -------------------------------------------------------------------------------------------- These are
	 * called from the plugin when an edit needs to be made to the document.
	 */

	/**
	 * CALLBACK. Move the items in nodeIdsDict.
	 */
	public void moveItems(final ArrayList<String> inParams)
	{
		// The geometry operation is opened before the work is queued and closed only at the end of
		// the runnable, so it spans the deferred edit; begin and end calls must stay paired.
		beginGeometryOperation();
		ArtBoardPart.asyncExec(new Runnable()
		{
			public void run()
			{
				// The single entry is a serialized node-id dictionary; the geometry commander
				// turns it into an object for the "moveItems" command. The assert is checked only
				// when assertions are enabled.
				assert (inParams.size() == 1);
				IncomingCommandHandler.invokeCommand("moveItems", new Object[] {
                                  artBoardPart.getActiveSurface().getGeometryCommander().asObjectDictionary(inParams.get(0)) });
				endGeometryOperation();
			}
		});
	}

	/**
	 * CALLBACK. Do the specified edits, then fix up any resulting MXML.
	 * 
	 * @param inParams
	 *            - pairs of edit name and ';'-separated edit parameters
	 */
	public void batchEdits(final ArrayList<String> inParams)
	{
		beginGeometryOperation();
		ArtBoardPart.asyncExec(new Runnable()
		{
			public void run()
			{
				batchEditsNow(inParams);
				endGeometryOperation();
			}
		});
	}

	/**
	 * CALLBACK. Set the specified properties on the specified item.
	 * 
	 * @param inParams
	 *            - the nodeId, followed by pairs of property name and value
	 */
	public void updateProperties(final ArrayList<String> inParams)
	{
		beginGeometryOperation();
		ArtBoardPart.asyncExec(new Runnable()
		{
			public void run()
			{
				updatePropertiesNow(inParams);
				endGeometryOperation();
			}
		});
	}

	/**
	 * Set the transform point on the specified item and record the resulting offset so the item can be fixed up
	 * after all edits are done.
	 */
	public void setRotationPt(ArrayList<String> inParams, Map<IComponentInstance, Commander.DoublePoint> fixupItems) throws ModelEditException
	{
		IMXMLModel model = artBoardPart.getActiveSurface().getMXMLModel();
		// The edit batch is opened before the item lookup and closed in the finally block, so it
		// ends even if setTransformPt throws.
		model.beginEditBatch();

		try
		{
			IMXMLItem item = artBoardPart.getActiveSurface().getItemMap().getItem(inParams.get(0));
			// Non-stateful items, unknown ids and the root are skipped, so fixupItems gets no
			// entry for them.
			if (item instanceof IStatefulComponentInstance && item != model.getRoot())
			{
				// Parameters are the node id followed by the two transform-point strings; the
				// returned offset is stored per component so batchEditsNow can correct positions
				// after all edits.
				Commander.DoublePoint offset = GeometryManager.setTransformPt((IComponentInstance)item, inParams.get(1), inParams.get(2));
				fixupItems.put((IComponentInstance)item, offset);
			}
		}
		finally
		{
			model.endEditBatch();
		}
	}

	/**
	 * Remove the rotation point attribute on the specified item
	 */
	public void clearRotationPt(ArrayList<String> inParams) throws ModelEditException
	{
		IMXMLModel model = artBoardPart.getActiveSurface().getMXMLModel();
		model.beginEditBatch();

		try
		{
			IMXMLItem item = artBoardPart.getActiveSurface().getItemMap().getItem(inParams.get(0));
			if (item instanceof IStatefulComponentInstance && item != model.getRoot())
			{
				IStatefulComponentInstance comp = (IStatefulComponentInstance)item;
				// The rotationPt private attribute is changed on the base item rather than on the
				// stateful instance, and only when that base item is an IInstance.
				IBaseMXMLItem baseItem = comp.getModel().getBaseItem(comp);
				if (baseItem instanceof IInstance)
					((IInstance)baseItem).setPrivateAttribute("http://ns.adobe.com/flashcatalyst/2009", "rotationPt", null);
			}
		}
		finally
		{
			model.endEditBatch();
		}
	}

	
	/**
	 * CALLBACK. Insert a new shape at the model's insertion position
	 * 
	 * @param inParams -
	 *            the second entry is the name of the graphic primitive to insert,
	 *            followed by pairs of property name and value
	 */
	public void addNewShape(final ArrayList<String> inParams)
	{
		ArtBoardPart.asyncExec(new Runnable()
		{
			public void run()
			{
				try
				{
                                	IMXMLModel model = artBoardPart.getActiveSurface().getMXMLModel();
                                	IDesignModel.IModelPosition insertionPosition = model.getInsertionPositionProvider().getInsertionPosition();
					// Entry 1 names the primitive; property pairs start at index 2, hence
					// firstProperty 2. A ModelEditException is printed and not rethrown.
					newShape(inParams.get(1), inParams, insertionPosition, 2);
				}
				catch (ModelEditException e)
				{
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * CALLBACK. Create a new object from the specified component creator
	 * 
	 * @param inParams -
	 *            the second entry is the name of the component creator,
	 *            the remaining entries are passed on to it
	 */
	public void addNewObject(final ArrayList<String> inParams)
	{
		ArtBoardPart.asyncExec(new Runnable()
		{
			public void run()
			{
				try
				{
					// inParams needs at least two entries: get(1) and subList(2, size) fail
					// otherwise. The sublist is a view of inParams from index 2 on.
					List<String> remainingArgs = inParams.subList(2, inParams.size());
					newObject(inParams.get(1), remainingArgs);
				}
				catch (ModelEditException e)
				{
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Called from batchEdits to actually do the edits on the specified items
	 */
	private void batchEditsNow(List<String> inParams)
	{
		try
		{
			// Entries are read as edit-name/parameter pairs, e.g. ["updateProperties", "n1;x;10",
			// "refresh", "n1"] gives two edits; an odd trailing entry is ignored by the loop
			// bound.
			int count = inParams.size();
			String delim = ";";
			Collection<IComponentInstance> changedItems = new HashSet<IComponentInstance>();
			Map<IComponentInstance, Commander.DoublePoint> changedTransformPts = new HashMap<IComponentInstance, Commander.DoublePoint>();
			// One undo transaction wraps the edit batch, the fixups and the refresh, so the whole
			// batch undoes as a single step; the finally block always ends it.
			ThermoUndoSystem.getInstance().beginUndoTransaction("batchEditsNow");
			try
			{
				String refreshItemID = null;
				IMXMLModel model = artBoardPart.getActiveSurface().getMXMLModel();
				model.beginEditBatch();
				try
				{
					for (int i = 0; i + 1 < count; i += 2)
					{
						String edit = inParams.get(i);
						String parameters = inParams.get(i + 1);
						ArrayList<String> params = new ArrayList<String>();
						// A negative limit keeps trailing empty strings, so an empty last value is
						// kept: "n1;x;" gives ["n1", "x", ""].
						String [] tempArray = parameters.split(delim, -1);
						for(int j=0; j<tempArray.length;j++)
						{
							params.add(tempArray[j]);
						}
						if (edit.equals("updateProperties"))
							updatePropertiesNow(params,changedItems);
						else if (edit.equals("setRotationPt"))
							setRotationPt(params, changedTransformPts);
						else if (edit.equals("clearRotationPt"))
							clearRotationPt(params);
						else if (edit.equals("resizeNotification"))
							resizeNotification(params);
						else if (edit.equals("refresh"))
						{
							// Only the last refresh id in the batch is kept, and the refresh runs
							// after the fixups.
							refreshItemID = params.get(0);
						}
						else
							assert (false);
					}
				}
				finally
				{
					model.endEditBatch();
				}

				// Transform-point fixups run after the edit batch closes and before the
				// changed-item fixups.
				if (changedTransformPts.size() > 0)
					GeometryManager.fixupTransformPt(model, changedTransformPts);

				GeometryManager.fixupChangedItems(changedItems);

				if (refreshItemID != null)
				{
					IMXMLItem refreshItem = artBoardPart.getActiveSurface().getItemMap().getItem(refreshItemID);
					artBoardPart.getActiveSurface().refreshItem(refreshItem);
				}
			}
			finally {
				changedTransformPts.clear();
				ThermoUndoSystem.getInstance().endUndoTransaction();
			}
		}
		catch (Exception ex) { 
			// Any exception is logged and swallowed; by then the inner finally has already ended
			// the undo transaction.
			GlobalLog.log("Error in DesignCallbacks.batchEditsNow: ", ex);
		}

	}
	
	/*
	 * Records the single resized item as the last resized items and updates the HUD size warning.
	 * Notifications naming more than one item are ignored.
	 */
	private void resizeNotification(ArrayList<String> params) {
		// An empty list asserts and returns; a list naming several items returns without touching
		// the UI model.
		if (params.size() == 0) {
			assert(false);
			return;
		}
		else if (params.size() > 1) {
			return;
		}
		
		final IMXMLItem item = artBoardPart.getActiveSurface().getItemMap()
			.getItem(params.get(0));
		final Collection<IComponentInstance> items =
			new ArrayList<IComponentInstance>(1);
		// If the id does not map to a component, an empty list is still stored as the last resized
		// items.
		if ((item instanceof IComponentInstance)) {
			items.add((IComponentInstance)item);
		}
		UIModel.getInstance().setLastResizedItems(items);		
		HUDFlexInterface.getInstance().updateHUDSizeWarning();
	}

	/**
	 * Get the list of properties and apply it to the elements
	 */
	private void updatePropertiesNow(List<String> inParams)
	{
		try
		{
			// Single-item form: its own undo transaction and edit batch around the shared worker,
			// then fixups for the changed component.
			Collection<IComponentInstance> changedItems = new HashSet<IComponentInstance>();					
			try {
				ThermoUndoSystem.getInstance().beginUndoTransaction("updatePropertiesNow");
				IMXMLModel model = artBoardPart.getActiveSurface().getMXMLModel();
				try
				{
					model.beginEditBatch();
					this.updatePropertiesNow(inParams, changedItems);
				}
				finally
				{
					model.endEditBatch();
				}
				GeometryManager.fixupChangedItems(changedItems);
			}
			finally
			{			
				ThermoUndoSystem.getInstance().endUndoTransaction();
			}
		}
		catch (Exception ex) { 
			GlobalLog.log("Error in DesignCallbacks.updatePropertiesNow: ", ex);
		}
	}
	
	/**
	 * Get the list of properties and apply it to the elements
	 */
	private void updatePropertiesNow(List<String> inParams, Collection<IComponentInstance> changedItems) throws ModelEditException
	{
		// Entry 0 is the node id; name/value pairs follow from index 1, and each pair must be
		// complete because the loops read i + 1.
		IMXMLItem item = artBoardPart.getActiveSurface().getItemMap().getItem(inParams.get(0));
		
		// Unknown ids give no item, so they also fail this check and are not added to
		// changedItems.
		if (!(item instanceof IStatefulComponentInstance)) {
			// nothing to update unless the item is a stateful component
			return; 
		}
		
		IStatefulComponentInstance comp = (IStatefulComponentInstance) item;
		// In Flex Builder, position and size values are gathered and applied in one
		// changeComponentBounds call; otherwise each numeric value goes straight to
		// FCGeometryPropertyManager.
		if(FlexBuilderInstallation.isFlexBuilder())
		{
			/*
			 * Collect the new and delta values of position and size, and apply them
			 * in a single bounds change once all properties have been read.
			 */
			FloatPoint newSize = new FloatPoint();
			FloatPoint deltaSize = new FloatPoint();
			// The location points stay null unless x/y or deltaX/deltaY arrive, so
			// changeComponentBounds receives null for a location that was not sent.
			FloatPoint newLocation = null;
			FloatPoint deltaLocation = null;
			boolean boundsChanged = false;
			
			for (int i = 1; i < inParams.size(); i += 2)
			{
				String name = inParams.get(i);
				String value = inParams.get(i + 1);
				
				Double doubleVal = null;
				try
				{
					// Parsing happens before null handling, so "null" never parses and takes the
					// string path. Double.parseDouble also accepts forms such as "1e3", "NaN" and
					// surrounding whitespace.
					doubleVal = Double.parseDouble(value);
				}
				catch (NumberFormatException e) {}	

				// For "width" with "null" the width property is removed and "null" is still passed
				// on as a string; for any other name "null" becomes "0".
				value = handleUpdateNullProperty(comp, name, value);
				
				if (doubleVal != null)
				{	
					if(name.equals("deltaX")) 
					{
						if(deltaLocation == null)
						{
							deltaLocation = new FloatPoint();
						}
						deltaLocation.x = doubleVal.floatValue();
					}
					else if(name.equals("deltaY"))
					{
						if(deltaLocation == null)
						{
							deltaLocation = new FloatPoint();
						}
						deltaLocation.y = doubleVal.floatValue();
					}
					else if(name.equals("deltaW"))
					{
						deltaSize.x = doubleVal.floatValue();
					}
					else if(name.equals("deltaH"))
					{
						deltaSize.y = doubleVal.floatValue();
					}
					else if(name.equals("x"))
					{
						if(newLocation == null)
						{
							newLocation = new FloatPoint();
						}
						newLocation.x = doubleVal.floatValue();
					}
					else if(name.equals("y"))
					{
						if(newLocation == null)
						{
							newLocation = new FloatPoint();
						}					
						newLocation.y = doubleVal.floatValue();
					}
					else if(name.equals("width"))
					{
						newSize.x = doubleVal.floatValue();
					}
					else if(name.equals("height"))
					{
						newSize.y = doubleVal.floatValue();
					}
					else
					{
						FCGeometryPropertyManager.setProperty(comp, name, doubleVal);
					}
					// Any numeric property sets this flag, including ones set directly above, so
					// it still triggers a bounds change using whatever points were collected.
					boundsChanged = true;
				}
				else
				{
					if (name.equals("resizeMode"))
					{
						// resizeMode, like fillMode in the other branch, is the only string
						// property followed by pushToDefaultValue on its base property.
						comp.setProperty("resizeMode", value);
						IBaseMXMLProperty baseProp = (IBaseMXMLProperty)comp.getModel().getBaseItem(comp.getProperty("resizeMode"));
						baseProp.pushToDefaultValue();
					}
					else 
						FCGeometryPropertyManager.setProperty(comp, name, value);
				}
			}
			
			if(boundsChanged) {
				artBoardPart.getActiveSurface().getDesignContext().changeComponentBounds(comp, newSize, deltaSize, newLocation, deltaLocation,
					false, false);
			}
			// This early return skips the changedItems.add below, so only the non-Flex-Builder
			// path records the component for fixups.
			return;
		}
		else
		{
			for (int i = 1; i < inParams.size(); i += 2)
			{
				String name = inParams.get(i);
				String value = inParams.get(i + 1);

				Double doubleVal = null;
				try
				{
					doubleVal = Double.parseDouble(value);
				}
				catch (NumberFormatException e) {}

				value = handleUpdateNullProperty(comp, name, value);
				
				if (doubleVal != null)
					FCGeometryPropertyManager.setProperty(comp, name, doubleVal);
				else
				{
					if (name.equals("fillMode"))
					{
						comp.setProperty("fillMode", value);
						IBaseMXMLProperty baseProp = (IBaseMXMLProperty)comp.getModel().getBaseItem(comp.getProperty("fillMode"));
						baseProp.pushToDefaultValue();
					}					
					else 
						FCGeometryPropertyManager.setProperty(comp, name, value);
				}
			}
		}
		
		// changedItems may be null; the single-item wrapper and batchEditsNow always pass a set.
		if(changedItems != null) 
		{
			changedItems.add(comp);
		}
	}



	// create new object from a component factory
	private void newObject(String componentCreator, List<String> inParams) throws ModelEditException
	{
		try
		{
			// The undo transaction is ended in the finally block even if component creation
			// throws.
			ThermoUndoSystem.getInstance().beginUndoTransaction("newObject");
                        ExternalComponentCreator.createComponentNamed(componentCreator, inParams);
		}
		finally
		{
			ThermoUndoSystem.getInstance().endUndoTransaction();
		}		
	}

	/**
	 * handles creating new shapes
	 */
	private void newShape(String shapeType, List<String> params, IDesignModel.IModelPosition position, int firstProperty) throws ModelEditException
	{
		// With fewer than firstProperty entries nothing is created and no undo transaction is
		// opened.
		if (params.size() >= firstProperty)
		{
			ArrayList<IMXMLItem> newItems = new ArrayList<IMXMLItem>(1);

			try
			{
				ThermoUndoSystem.getInstance().beginUndoTransaction("newShape");
				// newGraphicElement reads property pairs starting at firstProperty and also gets
				// the surface's tool properties.
				newItems.add(myGraphicEdit.newGraphicElement(params, firstProperty, position, shapeType, artBoardPart.getActiveSurface()
						.getToolProperties()));
				// The created element becomes the selection inside the same undo transaction.
				DesignSelection.setSelection(artBoardPart.getActiveSurface().getMXMLModel(), newItems);
			}
			finally
			{
				ThermoUndoSystem.getInstance().endUndoTransaction();
			}			
		}
		
	}

	/**
	 * Example: ("height", "null") removes any height property and returns "null"; ("alpha",
	 * "null") returns "0"; other values are returned unchanged.
	 */
	private static String handleUpdateNullProperty(IStatefulComponentInstance comp, String name, String value) throws ModelEditException {
		if (value.equals("null") && (name.equals("width") || name.equals("height"))) {

			IMXMLProperty sizeProp = null;
			if (name.equals("width"))
				sizeProp = comp.getProperty("width");
			else if (name.equals("height"))
				sizeProp = comp.getProperty("height");
			if (sizeProp != null)
				sizeProp.remove();
		}
		else if (value.equals("null"))
			value = "0";
		return value;
	}
	
	private void beginGeometryOperation()
	{
		// Begin and end each look up the active surface's commander and model afresh, and callers
		// pair them around one edit.
		GeometryManager.beginGeometryOperation(artBoardPart.getActiveSurface().getGeometryCommander(), artBoardPart.getActiveSurface().getMXMLModel());
	}
       
	private void endGeometryOperation()
	{
		GeometryManager.endGeometryOperation(artBoardPart.getActiveSurface().getGeometryCommander(), artBoardPart.getActiveSurface().getMXMLModel());
	}
    
	/**
	 * One GraphicEdit instance is shared by all newShape calls on this object.
	 */
	private GraphicEdit myGraphicEdit = new GraphicEdit();	           
}
