package com.adobe.thermo.importfxg;

import com.adobe.flexbuilder.designmodel.DesignModelSelection;
import com.adobe.flexbuilder.designmodel.IDesignItem;
import com.adobe.flexbuilder.designmodel.IDesignModel;
import com.adobe.flexbuilder.designmodel.ModelEditException;
import com.adobe.flexbuilder.designmodel.Range;
import com.adobe.flexbuilder.mxmlmodel.IBaseMXMLItem;
import com.adobe.flexbuilder.mxmlmodel.IBaseMXMLModel;
import com.adobe.flexbuilder.mxmlmodel.IDesignLayer;
import com.adobe.flexbuilder.mxmlmodel.IInstance;
import com.adobe.flexbuilder.mxmlmodel.IInstanceHolder;
import com.adobe.flexbuilder.mxmlmodel.IMXMLItem;
import com.adobe.flexbuilder.mxmlmodel.IMXMLModel;
import com.adobe.flexbuilder.mxmlmodel.ModelUtils;
import com.adobe.flexbuilder.mxmlmodel.states.IStatefulComponentInstance;
import com.adobe.flexbuilder.mxmlmodel.states.IStatefulMXMLModel;
import com.adobe.flexbuilder.util.CollectionsUtil;
import com.adobe.flexbuilder.util.logging.GlobalLog;
import com.adobe.flexide.designitems.modeltree.ModelWalker;
import com.adobe.thermo.geometry.GeometryManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.jface.text.TextSelection;

/**
 * Adjusts a model right after FXG content has been inserted. It limits the new items to the viewed
 * state and strips wrapper layers that the import added.
 */
public class PostImportFixup {

	/**
	 * Returns the items to select: inserted non-layer items plus the layered sub-items of inserted
	 * layers. An empty insertion range yields an empty result.
	 */
	public static Iterable<IBaseMXMLItem> doIt(Range importInsertionPoint,
			IMXMLModel model, boolean isPaste,
			boolean doStateFixup)
	{

		// This gets the newly inserted components as a list
		ArrayList<IBaseMXMLItem> insertedBaseItems = calcSelection(importInsertionPoint, model);

		// now expand the selection: inserted layers are replaced by their layered sub-items
		ArrayList<IBaseMXMLItem> selectedChildren = expandSelection( model, insertedBaseItems );

		if ( doStateFixup ) {
			fixupStates(model, insertedBaseItems );
		}
		
		// This runs last because it can move children and remove a layer that is in
		// insertedBaseItems.
		cleanUpLayers(insertedBaseItems, isPaste);
		
		return selectedChildren;
	}
	
	// Removes extra layers left behind when fxg is imported, either as a paste or into a new document
	private static void cleanUpLayers(ArrayList<IBaseMXMLItem> items, boolean isPaste){
			

		if (items.isEmpty()) {
			return;
			// no items, nothing to do for cleanup
		}
		
		// first, count how may layers were inserted  
		int numLayersInInsertedContent = 0;
		for (IBaseMXMLItem item : items) {
			if (item instanceof IDesignLayer) {
				numLayersInInsertedContent += 1;
			}
		}
		
		// check into the current state and see if we need to remove outer layers 
		IBaseMXMLItem layerParent = items.get(0).getParent();
		boolean parentIsLayer = layerParent instanceof IDesignLayer;
		boolean parentLayerHasOtherChildren = false;
		// always check the immediate parent of the inserted items
		if (parentIsLayer) {
			IInstanceHolder layerInstanceHolder = (IInstanceHolder)layerParent;
			@SuppressWarnings("unchecked")
			List<? extends IInstance> ch = layerInstanceHolder.getInstances();
			for (IInstance instance : ch) {
				if (!items.contains(instance)) {
					parentLayerHasOtherChildren = true;
					break;
				}
			}
		}
		
		boolean docWasEmpty=false;
		// Now inspect the doc to se if it was an empty doc when we started.
		// parent should be a layer, and should be the only child of the root.
		if (parentIsLayer && ! parentLayerHasOtherChildren) {
			IBaseMXMLItem root = layerParent.getModel().getRoot();
			IInstanceHolder rootInstanceHolder = (IInstanceHolder) root;
			@SuppressWarnings("unchecked")
			List<? extends IInstance> ch = rootInstanceHolder.getInstances();
			// A single root child, with the parent layer holding only inserted items, is read as a
			// document that held nothing before the import.
			if (ch.size() == 1) {
				docWasEmpty=true;
				// OK. The contextual parent of all the pasted items was a layer and was the only child of the model root
				// That means this was most probably a new document created from the pasted clipboard.
			}
		}
		
		// A new document loses its enclosing layer. An existing document loses only a single
		// imported layer, and only when it is the first inserted item.
		if (docWasEmpty && parentIsLayer && numLayersInInsertedContent > 0) {
			// If document was brand new, we assume that all layers are inserted by the import process and are extra
			// But we really should only delete one layer.
			removeLayer ( layerParent ); 
		} else if (!docWasEmpty && parentIsLayer && numLayersInInsertedContent == 1 && items.get(0) instanceof IDesignLayer) {
			// if the document was not brand new, we only remove the layer if it was a single layer that was imported. 
			removeLayer ( items.get(0) ); 			
		};
	}




	/**
	 * Moves all of a layer's children to layer.getPosition(0), then removes the layer. A non-layer
	 * is logged as fatal and left alone. On an edit error the error is logged, and the layer may
	 * remain.
	 */
	private static void removeLayer(IBaseMXMLItem layer) {
		
		if (!(layer instanceof IDesignLayer)) {
			GlobalLog.logFatal("attempt to delete non-layer");
			return;
		}
		// The children are copied first so the move does not change the list being iterated.
		ArrayList<IBaseMXMLItem> children = new ArrayList<IBaseMXMLItem>();;
		for (IMXMLItem item :   ((IDesignLayer)layer).getInstances() ) {
			children.add( (IBaseMXMLItem) item);
		}
		IBaseMXMLModel model = layer.getModel();
		try {
			DesignModelSelection selection = new DesignModelSelection(children);
			IDesignModel.IModelPosition position = layer.getPosition(0);
			model.moveSelection(selection, null, position);
			layer.remove();
		} catch (ModelEditException ex) {
			GlobalLog.log("error cleaning layers",ex);
		}
	}




	private static ArrayList<IBaseMXMLItem> expandSelection(
			IMXMLModel model, Iterable<IBaseMXMLItem> insertedBaseItems)
	{
		ArrayList<IMXMLItem> tempCollections = new ArrayList<IMXMLItem>();

		for (IBaseMXMLItem item :insertedBaseItems ) {
			if (item instanceof IDesignLayer){
				ModelWalker.gatherLayeredSubItems( item, tempCollections );
			}else {
				tempCollections.add(item);
			}
		}

		ArrayList<IBaseMXMLItem> realRet = new ArrayList<IBaseMXMLItem>();
		for (IMXMLItem item:tempCollections)
		{
			realRet.add( (IBaseMXMLItem) item);
		}

		return realRet;
	}




	/**
	 * For a stateful model with a viewed state, each inserted item is included only in that state,
	 * and bounds are then fixed for the stateful items. Other models are left unchanged. An edit
	 * error is logged, and items changed before it keep their new states.
	 */
	private static void fixupStates(IMXMLModel model,
			Iterable<IBaseMXMLItem> insertedBaseItems) {

		try {
			if (model instanceof IStatefulMXMLModel) {
	
				IStatefulMXMLModel smodel = (IStatefulMXMLModel)model;
	
				String viewedState = getViewedState( smodel );
			
				if ( viewedState != null )
				{	
					Set<String> stateNames = new HashSet<String>();
					stateNames.add( viewedState );
	
					for (IBaseMXMLItem item : insertedBaseItems )
					{
						item.setIncludedStates(stateNames, null, false);
					}
	
					GeometryManager.fixupComponentBounds(
							CollectionsUtil.cast( ModelUtils.getStatefulItems( smodel, insertedBaseItems, IMXMLItem.class ), IInstance.class)
							);
	
					getRootComponent((IStatefulMXMLModel)model).setViewedState(viewedState);
				}
			}
		} catch (ModelEditException ex) {
			GlobalLog.log("PostImportFixup ", ex);
		}
	}




	/**
	 * Returns null when the root is not a stateful component instance.
	 */
	private static String getViewedState( IStatefulMXMLModel model) {
		
		String ret = null;
		
		IStatefulComponentInstance rootComp = getRootComponent( model );
		if ( rootComp != null )
		{
			ret = rootComp.getViewedState();
		}
		return ret;
	}

	private static IStatefulComponentInstance getRootComponent(
			IStatefulMXMLModel model) {

		IStatefulComponentInstance result = null;

		if ( model != null )
		{
			IMXMLItem rootItem = model.getRoot();

			if ( rootItem instanceof IStatefulComponentInstance )
			{
				result = (IStatefulComponentInstance) rootItem;
			}else
			{
				GlobalLog.log("PostImportFixup.getRootComponent(): root is not a component instance", null);
			}
		}

		return result;
	}


	/**
	 * Maps the inserted text range to design items. With assertions off, a model that is neither
	 * base nor stateful gives an empty list, and items that are not IBaseMXMLItem are skipped.
	 */
	private static ArrayList<IBaseMXMLItem> calcSelection(Range importInsertionPoint, IMXMLModel model)
	{

		ArrayList<IBaseMXMLItem> ret = new ArrayList<IBaseMXMLItem>();
		IBaseMXMLModel baseModel = null;
		
		if ( importInsertionPoint.isEmpty() )
		{
			return ret;
		}

		if (model instanceof IBaseMXMLModel)
		{
			baseModel = (IBaseMXMLModel) model;
		}else
		if (model instanceof IStatefulMXMLModel)
		{
			IStatefulMXMLModel smodel = (IStatefulMXMLModel)model;
			baseModel = smodel.getBaseModel();
		}

		assert baseModel != null;

		if ( baseModel != null )
		{
			TextSelection textSelection = new TextSelection(importInsertionPoint.getFirst(), importInsertionPoint.getLength());

			DesignModelSelection selection = baseModel.calcSelection( textSelection );

			List<IDesignItem> items = selection.toList();
			for (IDesignItem item : items)
			{
				IBaseMXMLItem baseItem = null;
				if ( item instanceof IBaseMXMLItem)
				{
					baseItem = (IBaseMXMLItem) item;
				}
				
				assert baseItem != null;
				if ( baseItem != null )
				{
					ret.add(baseItem);
					log("selection adding item: "+baseItem);
				}
			}

			return ret;
		}else
		{
			return ret;
		}
	}




	/**
	 * This is false, so log() prints nothing.
	 */
	private static boolean doLog = false;
	private static void log(String s) {
		if (doLog) {
			System.out.println("*** PostImportFixup: "+s);
			System.out.flush();
		}
	}

}
