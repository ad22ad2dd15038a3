package com.adobe.thermo.modelmanipulation;

import com.adobe.flexbuilder.codemodel.definitions.IClass;
import com.adobe.flexbuilder.designmodel.IDesignItem;
import com.adobe.flexbuilder.designmodel.IDesignModel;
import com.adobe.flexbuilder.mxmlmodel.IBaseMXMLItem;
import com.adobe.flexbuilder.mxmlmodel.IBaseMXMLModel;
import com.adobe.thermo.modelmanipulation.ProjectFixer.ProjectChange;
import com.adobe.thermo.modelmanipulation.ProjectFixer.SpecificObjectChange;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

/**
 * Base class for fixers, providing default behavior for the optional parts of {@link IMXMLFixer}.
 */

public abstract class AbstractFixer implements IMXMLFixer {
	
	public abstract Collection<? extends MXMLFix> generateFixes(Collection<? extends ProjectChange> changes, IBaseMXMLItem mainObject);
	public abstract boolean fixesOtherFiles(Collection<? extends ProjectChange> changes);
	
	//----------------------------------------------------------------------
	
	/**
	 * Defaults to no fixes.
	 */
	public Collection<? extends MXMLFix> generateFixes(Collection<? extends ProjectChange> changes, IBaseMXMLModel model, IClass classToFix, String pathInTheModel) {
		return Collections.emptySet();
	}
	
	/**
	 * Defaults to returning true if any change is not a SpecificObjectChange.
	 */
	public boolean mightMakeGlobalFixes(Collection<? extends ProjectChange> changes, IBaseMXMLModel model) {
		// With no changes at all the answer is false, so an empty batch never counts as global.
		for(ProjectChange c : changes) {
			if (!(c instanceof SpecificObjectChange))
				return true;
		}
		
		return false;
	}
	
	/**
	 * Default to returning the affected items (and everything below them) for all the SpecificObjectChanges,
	 * or an empty collection if there are _not_ only SpecificObjectChanges.
	 */
	public Collection<? extends IBaseMXMLItem> getSpecificObjectsToFix(Collection<? extends ProjectChange> changes, IBaseMXMLModel model) {
		// Filled in post-order, so within each affected subtree children come before their parent.
		// Overlapping affected items are not de-duplicated.
		final ArrayList<IBaseMXMLItem> affectedItems = new ArrayList<IBaseMXMLItem>();
		
		for(ProjectChange c : changes) {
			// One non-specific change discards everything collected so far. An empty change
			// collection also yields an empty list.
			if (!(c instanceof SpecificObjectChange))
				return Collections.emptyList();
			
			SpecificObjectChange specificObjChange = (SpecificObjectChange) c;
			
			for(IBaseMXMLItem item : specificObjChange.affectedItems) {
				item.visit(new IDesignModel.IDesignModelVisitor() {
					public void postVisit(IDesignItem item) {
						// Every visited design item must be an IBaseMXMLItem, or this cast throws.
						affectedItems.add((IBaseMXMLItem) item);
					}
					
					public void preVisit(IDesignItem item) {
						// nothing
					}
				});
			}
		}

		return affectedItems;
	}
	
	public Collection<? extends MXMLFix> postProcessFixes(Collection<? extends MXMLFix> fixes, IBaseMXMLModel model) {
		return fixes;
	}
	
	public void preFix(Collection<? extends ProjectChange> changes, IBaseMXMLItem mainObject) {
		// default nothing
	}
	
	public String[] getManagedProperties() {
		// Null, not an empty array, is the default here, so callers must handle null.
		return null;
	}
	
	public void handleIdAboutToBeRemoved(String id, IBaseMXMLItem item) {
		// default nothing
	}
	
	public void forgetRemovedItem(IBaseMXMLModel model, String id) {
		// default nothing
	}
	

}
