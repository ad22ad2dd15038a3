package com.adobe.thermo.geometry;

import com.adobe.flexbuilder.designmodel.IDesignItem;
import com.adobe.flexbuilder.mxmlmodel.IBaseMXMLItem;
import com.adobe.flexbuilder.mxmlmodel.IComponentInstance;
import com.adobe.flexbuilder.mxmlmodel.IDesignLayer;
import com.adobe.flexbuilder.mxmlmodel.IInstance;
import com.adobe.flexbuilder.mxmlmodel.IInstanceHolder;
import com.adobe.flexbuilder.mxmlmodel.IMXMLItem;
import com.adobe.flexbuilder.mxmlmodel.IMXMLModel;
import com.adobe.flexbuilder.mxmlmodel.ModelUtils;
import com.adobe.flexbuilder.mxmlmodel.states.IStatefulMXMLModel;
import com.adobe.flexbuilder.util.CollectionsUtil;
import com.adobe.flexbuilder.util.logging.GlobalLog;
import com.adobe.flexide.designitems.modeltree.IItemFilter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Static helpers that turn a selection into an item filter hiding unrelated top-level visual
 * items.
 */
public class GeometryUtil {

	/**
	 * For a selection of one or more items, get the set of visual top level items
	 * that are not ancestors of (or equal to) any of the selected items.
	 * Returns null for an empty selection.
	 */
	static public Set<IBaseMXMLItem> getNonParentsTopLevelItems(List<? extends IBaseMXMLItem> items) {
		
		// Callers must pass at least one item. For an empty list the makeItemFilter methods hand
		// null to the HashSet copy constructor.
		if (items.isEmpty()){
			GlobalLog.logFatal("empty sel in super parent", new Throwable());
			return null;
		}
		// The root comes from the first item's model, so all items are expected to belong to that
		// model.
		IInstanceHolder baseModelRoot = (IInstanceHolder)items.get(0).getModel().getRoot();
		
		
		assert(areInstances(items));
		
		// This cast relies on every item being an IComponentInstance, while the assert above
		// checks only IInstance.
		List<IComponentInstance>  visualInstances = ModelUtils.getVisualSelfOrChildren ((List<IComponentInstance>) items);
		
		/* start by excluding all visual top level items  */
		Set<IBaseMXMLItem> excludeThese = new HashSet<IBaseMXMLItem>(
				CollectionsUtil.cast (getGeoChildren(baseModelRoot), IBaseMXMLItem.class));
		
		/* for each visual instances walk up the tree 
		 * if element is found in the exclusion list remove it from the exclusion list
		 */
		for(IComponentInstance instance: visualInstances){
			// Example: top-level items A and B, selection holds a child of A. A leaves the set and
			// the result is {B}.
			pruneExclusions(excludeThese, instance);
		}
		
		return excludeThese;
	}

	private static boolean areInstances(
			List<? extends IDesignItem> items) {
		for ( IDesignItem item : items ) {
			if (!(item instanceof IInstance )){
				return false;
			}
		}
		return true;
	}

	private static List<? extends IMXMLItem> getGeoChildren(IInstanceHolder instance) {
		List<? extends IInstance> ch = instance.getInstances();
		return ModelUtils.getVisualSelfOrChildren ((List<IMXMLItem>)ch);
	}

	private static void pruneExclusions(Set<IBaseMXMLItem> excludeThese,
			IMXMLItem item) {
		
		// Walks from the item up to the root. Only the first excluded ancestor found is removed,
		// then the walk stops.
		while (item!= null) {
			if (excludeThese.contains(item)) {
				excludeThese.remove(item);
				return;
			}
			item = item.getParent();
		}		
	}

	/**
	 * Filter that ignores items whose base item is in the exclusion set, so they take no part in
	 * geometry.
	 */
	static private class ChildFilterWithExclusionList implements IItemFilter
	{
		private final HashSet<IBaseMXMLItem> exclusions ;
		
		public ChildFilterWithExclusionList(Collection<IBaseMXMLItem> inExclusions)
		{
			exclusions = new HashSet<IBaseMXMLItem>(inExclusions) ;
			
			//for custom comps as exclusions
			//add comprootgroups to the exclusion list so that it behaves like the custom comp
			// was the group the geometry
			for (IBaseMXMLItem item : inExclusions) {

				// For an excluded custom component, the root of its definition is excluded too.
				if ( item instanceof IComponentInstance ) {
					IComponentInstance ci = (IComponentInstance) item;
					IMXMLModel def = ci.getComponentDefinition();
					if ( def != null ) {
						IMXMLItem defRoot =  def.getRoot();
						exclusions.add( (IBaseMXMLItem) defRoot);
					} 			
				}
			}
		}
	
		
		public boolean isItemIgnorable(IMXMLItem inItem, IMXMLItem inParentItem)
		{
			if ( exclusions == null )
				return false ;

			IMXMLItem  baseItem = inItem;
			
			IMXMLModel model = inItem.getModel() ;
			
			// In a stateful model, state-specific items are mapped to their base item so they
			// match the exclusion entries.
			if ( model instanceof IStatefulMXMLModel) {
				IStatefulMXMLModel stModel = (IStatefulMXMLModel) model;
				baseItem = stModel.getBaseItem( inItem );
			}
			
			boolean ignore = this.exclusions.contains( baseItem ) ;

			return ignore ;
		}
	}

	static public IItemFilter makeItemFilterForSource(List<? extends IBaseMXMLItem> sourceItems) {
		Set<IBaseMXMLItem> exclusions = getNonParentsTopLevelItems(sourceItems);
		return new ChildFilterWithExclusionList(exclusions);
	}
	 
	/**
	 * @param sourceItems - items to put in the dest item
	 * @param destItem - usually an IComponentInstance but sometimes a layer
	 * @return item filter for source and destItems.  if the dest is a layer this returns the filter for just sourceItems
	 */
	static public IItemFilter makeItemFilterForSourceAndDest(
			List<IBaseMXMLItem> sourceItems, IBaseMXMLItem destItem) {
		List<IBaseMXMLItem> itemsOfNormalizationInterest;
		// A layer destination is not added, so only the sources' top-level ancestors stay
		// unfiltered.
		if (destItem instanceof IDesignLayer) {
			itemsOfNormalizationInterest = sourceItems;
		} else {
			// Copies the list so the caller's sourceItems is not changed by adding destItem.
			itemsOfNormalizationInterest = new ArrayList<IBaseMXMLItem>(sourceItems);
			itemsOfNormalizationInterest.add(destItem);
		}
		
		Set<IBaseMXMLItem> exclusions = getNonParentsTopLevelItems(itemsOfNormalizationInterest);
		return new ChildFilterWithExclusionList(exclusions);
	}	
	
}
