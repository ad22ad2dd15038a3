package com.adobe.thermo.modelmanipulation;

import com.adobe.flexbuilder.codemodel.definitions.IClass;
import com.adobe.flexbuilder.mxmlmodel.IBaseMXMLItem;
import com.adobe.flexbuilder.mxmlmodel.IBaseMXMLModel;
import com.adobe.thermo.modelmanipulation.ProjectFixer.ProjectChange;

import java.util.Collection;

/**
 * Contract for fixers that update MXML in response to project changes. AbstractFixer supplies
 * defaults: no class-scoped fixes, no pre-fix work, fixes passed through unchanged, and a null
 * managed-properties array. An empty result from getSpecificObjectsToFix means scoping to specific
 * objects is not possible, not that nothing needs fixing.
 */
public interface IMXMLFixer {
	
	/**
	 * @return Fixes for the given changes, for the given item.
	 */
	Collection<? extends MXMLFix> generateFixes(Collection<? extends ProjectChange> changes, 
			IBaseMXMLItem mainObject);
	
	/**
	 * @return Fixes for the given changes, specifically looking inside the given class.
	 */
	Collection<? extends MXMLFix> generateFixes(Collection<? extends ProjectChange> changes, IBaseMXMLModel model, IClass classToFix, String pathInTheModel);
	
	/**
	 * @return True if this fixer might make fixes to files other than the one being fixed.
	 */
	boolean fixesOtherFiles(Collection<? extends ProjectChange> changes);
	
	/**
	 * @return The array of names of properties which should currently be listened to.
	 */
	public String[] getManagedProperties();
	
	/**
	 * The id (not full path) of a removed item, which should now be forgotten.
	 */
	public void forgetRemovedItem(IBaseMXMLModel model, String id);
	
	/**
	 * @return If there might be fixes that are not limited to specific objects. This allows
	 * limiting the scope of the fixer to just the directly affected objects. 
	 */
	boolean mightMakeGlobalFixes(Collection<? extends ProjectChange> changes, IBaseMXMLModel model);
	
	/**
	 * If there can be no specific objects associated with the changes, return an empty collection.
	 */
	Collection<? extends IBaseMXMLItem> getSpecificObjectsToFix(Collection<? extends ProjectChange> changes, IBaseMXMLModel model);
	
	/**
	 * Called before fixing the given item. 
	 */
	void preFix(Collection<? extends ProjectChange>changes, IBaseMXMLItem mainObject);
	
	/**
	 * Gives the fixer a chance to adjust the generated fixes.
	 */
	Collection<? extends MXMLFix> postProcessFixes(Collection<? extends MXMLFix> fixes, IBaseMXMLModel mainObjModel); 
	
	/**
	 * Called when an item with the given id is about to be removed.
	 */
	void handleIdAboutToBeRemoved(String id, IBaseMXMLItem removeEvent);
}
