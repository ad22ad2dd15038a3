package com.adobe.thermo.modelmanipulation.editconflictmanager;

import com.adobe.flexbuilder.codemodel.search.IOccurrence;
import com.adobe.flexbuilder.mxmlmodel.IBaseMXMLItem;
import com.adobe.flexbuilder.mxmlmodel.IBaseMXMLModel;
import com.adobe.flexbuilder.mxmlmodel.IInstance;
import com.adobe.flexbuilder.mxmlmodel.IMXMLItem;
import com.adobe.flexbuilder.mxmlmodel.IMXMLModel;
import com.adobe.flexbuilder.mxmlmodel.IMXMLProperty;
import com.adobe.flexbuilder.mxmlmodel.ISelectionManager;
import com.adobe.flexbuilder.mxmlmodel.ModelUtils;
import com.adobe.flexbuilder.mxmlmodel.states.IStatefulComponentInstance;
import com.adobe.flexbuilder.util.CollectionsUtil;
import com.adobe.thermo.core.desdev.PartialCompatibilityManager;
import com.adobe.thermo.core.workspace.WorkspaceManager;
import com.adobe.thermo.models.UIModel;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.eclipse.core.resources.IFile;

/**
 * This class lets callers determine if selected items or occurrences can be deleted without breaking
 * any of their references.
 *
 */
public class EditConflictManager
{

	/**
	 * Determines if the explicit selection in the given model/layer panel/artboard can be deleted
	 * without incurring a failure or a transitive delete (to avoid breaking interactions).
	 * 
	 * @param statefulModel
	 *            true if looking at stateful model (from artboard), false if looking at base model (from layer panel)
	 * @return true if the selection can be safely deleted
	 */
	public static boolean canDeleteSelectionWithoutErrors(boolean statefulModel)
	{
		// The selection source follows the flag: the layer panel reads the base model and the
		// artboard reads the stateful model.
		List<? extends IInstance> seletedItems;
		if(!statefulModel)
		{
			seletedItems = getBaseModelLayerPanelSelection();
		}
		else
		{
			seletedItems = getStatefulModelArtboardSelection();
		}
		return canDeleteTheseItemsAndChildren(seletedItems, statefulModel);
		
	}
	
	/**
	 * The items are checked against the state currently viewed in their stateful root, so the
	 * items must come from a stateful model.
	 */
	public static boolean canDeleteFromCurrentState(List<? extends IMXMLItem> items)
	{
		return canDeleteTheseItemsAndChildren(items,true);
	}

	/**
	 * Checks if all of the items, or their children, with IDs could be deleted without incurring a failure or transitive
	 * delete (ie deleting referenced items) due to the reference.
	 */
	private static boolean canDeleteTheseItemsAndChildren(	List<? extends IMXMLItem> items,
																														boolean statefulModel)
	{
		// This must come before getCommonRoot, which asserts a non-empty list. An empty selection
		// deletes nothing, so it passes.
		if(items.isEmpty())
		{
			return true;
		}
		
		// Reduce to base items first, then add every descendant that has an ID. Only items with
		// IDs can be referenced, so they are the only ones that can break something.
		List<? extends IMXMLItem> baseItems = ModelUtils.getBaseItems(items);
		baseItems = ModelUtilsECM.findNodesAndChildrenWithIds(baseItems);
		if(statefulModel)
		{
			// All items are expected to share one stateful root. The state it currently shows
			// decides which items really go away.
			IStatefulComponentInstance root = getCommonRoot(items);
			String curState = root.getViewedState();
			// Items that also exist in another state survive the delete, so they are dropped from
			// the check.
			baseItems = ModelUtilsECM.getBaseItemsThatOnlyExistInSpecificStateOrNoState(curState, baseItems);
		}
		List<ModelIdPair> itemsGoingAway = convertToModelIdPair(baseItems);
		return canDeleteWithoutErrors(itemsGoingAway,true);
	}

	/**
	 * Mixed roots are caught only by assertions. With assertions off, the root of the last item is
	 * returned.
	 */
	private static IStatefulComponentInstance getCommonRoot(List<? extends IMXMLItem> items)
	{
		assert !items.isEmpty();
		IStatefulComponentInstance root = null;
		for(IMXMLItem item: items)
		{
			IMXMLModel model = item.getModel();
			IMXMLItem rt = model.getRoot();
			assert rt instanceof IStatefulComponentInstance;
			assert root == null || root.equals(rt);
			root = (IStatefulComponentInstance)rt;
		}
		return root;
	}

	/**
	 * Determines if the items, and potentially their children, can be deleted from the base model or from the current
	 * state without incurring any type of interaction dangling reference breakage or affecting other states via
	 * reparenting.
	 * 
	 * @param items
	 *            list of items to delete (if you need to enumerate children, do it yourself)
	 * @param searchChildren
	 *            true if you want to consider children of the given items
	 */
	public static boolean canDeleteAndReparent(List<? extends IMXMLItem> items,boolean searchChildren)
	{
		items = ModelUtils.getBaseItems(items);
		// do test to see if reparenting is okay
		boolean ret = canDelete(items,searchChildren,true);
		// Any developer event handler on the items or their descendants makes reparenting fail.
		// Checking every handler does not change the result.
		if(ret)
		{
			// reparenting test passed, now check if there are event handlers attached to anything we are reparenting.
			Set<IMXMLProperty> eventProps = ModelUtilsECM.getEventHandlersOnItemsAndChildren(items);
			for(IMXMLProperty prop: eventProps)
			{
				if(CodeDependencyAnalyzer.isDeveloperEvent(prop))
				{
					ret = false;
				}
			}
			return ret;
		}
		else
			return ret;
	}

	/**
	 * Determines if the items, and potentially their children, can be deleted from the base model or from the current
	 * state without incurring any type of interaction dangling reference breakage.
	 * 
	 * @param items
	 *            list of items to delete (if you need to enumerate children, do it yourself)
	 * @param searchChildren
	 *            true if you want to consider children of the given items
	 */
	public static boolean canDelete(List<? extends IMXMLItem> items,boolean searchChildren,boolean ignoreWeakReferences)
	{
		// if any items are in incompatible files, we cannot proceed
		if(isInIncompatibleFile(items))
			return false;
		if(searchChildren)
		{
			items = ModelUtilsECM.findNodesAndChildrenWithIds(items);
		}
		List<ModelIdPair> itemsGoingAway = convertToModelIdPair(items);
		boolean ret = canDeleteWithoutErrors(itemsGoingAway,ignoreWeakReferences);
		return ret;
	}

	private static boolean isInIncompatibleFile(List<? extends IMXMLItem> items)
	{
		for(IMXMLItem item: items)
		{
			if(isIncompatibleFile(item.getModel()))
				return true;
		}
		return false;
	}

	private static boolean isIncompatibleFile(IMXMLModel model)
	{
		boolean ret = false;
		IFile file = model.getTextProvider().getFile();
		// A model with no backing file counts as compatible.
		if(file != null)
		{
			PartialCompatibilityManager pcm = WorkspaceManager.getInstance().getCurrentPartialCompatibilityManager();
			boolean isCompatible = pcm.isCompatible(file);
			ret = !isCompatible;
		}
		return ret;
	}
	
	public static boolean canDeleteState(IBaseMXMLModel model, String stateName)
	{
		if(isIncompatibleFile(model))
			return false;
		List<IBaseMXMLItem> root = CollectionsUtil.singletonList(model.getRoot());
		List<? extends IMXMLItem> allItemsWithIds = ModelUtilsECM.findNodesAndChildrenWithIds(root);
		List<? extends IInstance> goingAway = ModelUtilsECM.getBaseItemsThatOnlyExistInSpecificStateOrNoState(stateName,allItemsWithIds);
		List<ModelIdPair> itemsGoingAway = convertToModelIdPair(goingAway);
		boolean ret = canDeleteWithoutErrors(itemsGoingAway,true);
		return ret;
	}

	public static boolean canRemoveFromState(Collection<? extends IBaseMXMLItem> items,String stateName)
	{
		List<? extends IMXMLItem> expandedItems = ModelUtilsECM.findNodesAndChildrenWithIds(items);
		List<? extends IInstance> goingAway = ModelUtilsECM.getBaseItemsThatOnlyExistInSpecificStateOrNoState(stateName,expandedItems);
		// Unlike canDelete, compatibility is checked only on the items that remain after filtering
		// by state.
		if(isInIncompatibleFile(goingAway))
			return false;
		List<ModelIdPair> itemsGoingAway = convertToModelIdPair(goingAway);
		boolean ret = canDeleteWithoutErrors(itemsGoingAway,true);
		return ret;
	}

	public static boolean canRemoveWithTheseOccurrences(List<IOccurrence> occurrences)
	{
		CodeDependencyInfo cdi = CodeDependencyAnalyzer.analyzeRawOccurrencesInLock(occurrences);
		return canDeleteWithoutErrors(cdi, true);
	}

	private static boolean canDeleteWithoutErrors(List<ModelIdPair> dependencies,boolean ignoreWeakReferences)
	{
		// The first ID whose references cannot all be dropped stops the scan. An empty list
		// passes.
		for(ModelIdPair mip: dependencies)
		{
			CodeDependencyInfo cdi = CodeDependencyAnalyzer.analyze(mip);
			if(!canDeleteWithoutErrors(cdi, ignoreWeakReferences))
			{
				return false;
			}
		}
		return true;
	}

	private static boolean canDeleteWithoutErrors(CodeDependencyInfo cdi,boolean ignoreWeakReferences)
	{
		boolean ret = true;
		for(CodeReferenceRecord crr: cdi.refs)
		{
			// Once one record fails, later records are no longer examined.
			if(ret)
			{
				// A reference from an incompatible file fails whatever its record type.
				if(!crr.fileIsCompatible)
				{
					ret = false;
				}
				else if (crr instanceof TagReferenceRecord)
				{
					TagReferenceRecord trr = (TagReferenceRecord)crr;
					ret = canDeleteWithoutErrors(trr, ignoreWeakReferences);
				}
				else if (crr instanceof ASReferenceRecord)
				{
					ASReferenceRecord arr = (ASReferenceRecord)crr;
					ret = canDeleteWithoutErrors(arr, ignoreWeakReferences);
				}
				else if (crr instanceof SkinningReferenceRecord)
				{
					SkinningReferenceRecord srr = (SkinningReferenceRecord)crr;
					ret = canDeleteWithoutErrors(srr, ignoreWeakReferences);
				}
				else
				{
					assert false;
				}
			}
		}
		return ret;
	}

	private static boolean canDeleteWithoutErrors(TagReferenceRecord trr,boolean ignoreWeakReferences)
	{
		boolean ret = false;
		log("considering record: " + trr);
		// A target or targets attribute can lose its referent only when it is on a track effect.
		if(trr.attributeName.equals("target") || trr.attributeName.equals("targets"))
		{
			ret = trr.isTrackEffect;
			if(!ret)
				log("faling due to ref from non-effect");
		}
		else if(trr.attributeName.equals("viewport"))
		{
			// scrollbarcompontnets are only place that this should be possible, so we assume that
			// otherwise there IS a broken reference
			ret = "spark.components.HScrollBar".equals(trr.QName) || "spark.components.VScrollBar".equals(trr.QName);
		}
		else
		{
			// Any other attribute referring to the ID would be left dangling.
			ret = false;
			
		}
		return ret;
	}

	private static boolean canDeleteWithoutErrors(ASReferenceRecord arr,boolean ignoreWeakReferences)
	{
		// Only references from Catalyst interactions may be deleted along with the item.
		boolean ret = arr.isCatalystInteraction;
		if(doLog)
		{
			log( ret ? "not failing - ref from deletable interaction" : "failing due to ref from AS func");
		}
		return ret;
	}
	
	private static boolean canDeleteWithoutErrors(SkinningReferenceRecord srr,boolean ignoreWeakReferences)
	{
		// A skin part reference passes only when the part is Catalyst-assignable and weak
		// references are being ignored. With ignoreWeakReferences false, every skin part reference
		// fails.
		boolean ret = srr.isCatalystAssignable && ignoreWeakReferences;
		if(doLog)
		{
			String msg;
			if(ret)
				msg = "passing - deleting skin part " + srr.partId;
			else if(ignoreWeakReferences)
				msg = "failing - cannot delete unassignable skin part " + srr.partId;
			else
				msg = "failing - cannot delete weak reference to " + srr.partId;
			log(msg);
		}
		return ret;
	}

	private static List<ModelIdPair> convertToModelIdPair(List<? extends IMXMLItem> instances)
	{
		List<ModelIdPair> ret = new ArrayList<ModelIdPair>();
		// Items without an ID cannot be referenced, so no pair is made for them. The cast assumes
		// the items belong to a base model.
		for(IMXMLItem item: instances)
		{
			IBaseMXMLModel model = (IBaseMXMLModel)item.getModel();
			String id = item.getID();
			if(id!=null)
			{
				ret.add(new ModelIdPair(model, id));
			}
		}
		return ret;
	}

	private static List<? extends IInstance> getBaseModelLayerPanelSelection()
	{
		IBaseMXMLModel model = UIModel.getInstance().getCurrentBaseModel();
		ISelectionManager sm = WorkspaceManager.getSelectionManager(model);
		List<? extends IInstance> sel = sm.getSelectionForLayersPanel();
		return sel;
	}

	private static List<? extends IInstance> getStatefulModelArtboardSelection()
	{
		IMXMLModel model = UIModel.getInstance().getCurrentMXMLModel();
		ISelectionManager sm = WorkspaceManager.getSelectionManager(model);
		List<? extends IInstance> sel = sm.getSelectionForArtboard();
		return sel;
	}

	/**
	 * This is public and mutable, so callers can turn on logging to standard output at run time.
	 */
	public static boolean doLog = false;
	private static void log(String s)
	{
		if(doLog)
			System.out.println("EditConflictManager: " + s);
	}

}
