/*
 * Provides the editing operations the design surface runs on MXML models: deleting in all states
 * or only the viewed state, cut, copy and paste through the clipboard, switching an instance's
 * class with property fixups, and creating a replacement instance. Cut and copy pack the items'
 * transforms relative to main, their constrained sizes, a ProjectFixer token and the source model
 * id into one encoded string that travels with the clipboard contents. Paste reads that string
 * back through a post-paste processor and applies the matching fixups. Edits are wrapped in undo
 * transactions, model edit batches and DocumentEditWrapper geometry scopes, each closed in a
 * finally block so every begin is paired with its end even when an edit throws.
 */
package com.adobe.thermo.modelmanipulation;

import com.adobe.flexbuilder.codemodel.common.IMXMLConstants;
import com.adobe.flexbuilder.designmodel.DesignModelSelection;
import com.adobe.flexbuilder.designmodel.IDesignItem;
import com.adobe.flexbuilder.designmodel.IDesignModel.IModelPosition;
import com.adobe.flexbuilder.designmodel.ModelEditException;
import com.adobe.flexbuilder.mxmlmodel.IBaseComponentInstance;
import com.adobe.flexbuilder.mxmlmodel.IBaseMXMLItem;
import com.adobe.flexbuilder.mxmlmodel.IBaseMXMLModel;
import com.adobe.flexbuilder.mxmlmodel.IComponentInstance;
import com.adobe.flexbuilder.mxmlmodel.IInstance;
import com.adobe.flexbuilder.mxmlmodel.IInstanceHolder;
import com.adobe.flexbuilder.mxmlmodel.IMXMLItem;
import com.adobe.flexbuilder.mxmlmodel.IMXMLModel;
import com.adobe.flexbuilder.mxmlmodel.IMXMLProperty;
import com.adobe.flexbuilder.mxmlmodel.IPostPasteProcessor;
import com.adobe.flexbuilder.mxmlmodel.ISelectionManager;
import com.adobe.flexbuilder.mxmlmodel.ModelUtils;
import com.adobe.flexbuilder.mxmlmodel.states.IStatefulComponentInstance;
import com.adobe.flexbuilder.mxmlmodel.states.IStatefulMXMLModel;
import com.adobe.flexbuilder.mxmlmodel.states.StatefulMXMLModelFactory;
import com.adobe.flexbuilder.util.CollectionsUtil;
import com.adobe.flexbuilder.util.IXMLConstants;
import com.adobe.flexbuilder.util.logging.GlobalLog;
import com.adobe.flexide.designitems.modeltree.IItemFilter;
import com.adobe.flexide.designitems.utils.ItemUtils;
import com.adobe.thermo.Activator;
import com.adobe.thermo.ThermoMessages;
import com.adobe.thermo.core.fonts.FontMapCleaner;
import com.adobe.thermo.core.importrepair.ImportRepairToken;
import com.adobe.thermo.core.remoteobject.ExternalInterfaceEncoder;
import com.adobe.thermo.core.remoteobject.ExternalInterfaceParser;
import com.adobe.thermo.core.sharedmodel.SharedModelManager;
import com.adobe.thermo.core.workspace.WorkspaceManager;
import com.adobe.thermo.geometry.ConstraintHeuristics;
import com.adobe.thermo.geometry.CrossStateGeometry;
import com.adobe.thermo.geometry.DocumentEditWrapper;
import com.adobe.thermo.geometry.GeometryBatch;
import com.adobe.thermo.geometry.GeometryHelperCache;
import com.adobe.thermo.geometry.GeometryManager;
import com.adobe.thermo.geometry.GeometryUtil;
import com.adobe.thermo.geometry.IGeometryHelper;
import com.adobe.thermo.geometry.Transform;
import com.adobe.thermo.modelmanipulation.editconflictmanager.StructuralEditApprover;
import com.adobe.thermo.models.UIModel;
import com.adobe.thermo.states.DataBindingVisitor;
import com.adobe.thermo.undo.ThermoUndoSystem;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Code for doing ui manipulations of a model.
 */
@SuppressWarnings("restriction")
public class MXMLModelManipulations
{
	/**
	 * Warnings that getSwitchClassWarnings can report before a switch; MASK_STRIPPED matches the
	 * mask properties that switchClassAndFixup clears when switching to RichEditableText.
	 */
	public enum SwitchClassWarning { MASK_STRIPPED };

	/**
	 * The single instance is created eagerly in the static field below, and the private
	 * constructor prevents any other.
	 */
	public static MXMLModelManipulations getInstance()
	{
		return _instance;
	}
	private static MXMLModelManipulations _instance = new MXMLModelManipulations();
	private MXMLModelManipulations()
	{		
	}

	/**
	 * Result of createInstanceForReplace; geometryBatch is null when the batch was not requested,
	 * and a batch that was begun is left open for the caller to end.
	 */
	public static class CreateInstanceResult
	{
		public IStatefulComponentInstance newInstance;
		public CrossStateGeometry geometryBatch;
	}
	
	/**
	 * The new item is included only in states where at least one checked item exists and which the
	 * insertion parent also has. Example: items in states A and B, parent extant in B and C, so
	 * the new item lives in B only.
	 */
	public CreateInstanceResult createInstanceForReplace(IStatefulMXMLModel model, String className, List<? extends IInstance> relativeTo, 
			boolean checkChildrenForExistence, boolean beginGeometryBatch, GeometryHelperCache ghc)
	throws ModelEditException
	{
		IModelPosition insertionPosition = model.getInsertionPositionProvider().getInsertionPositionAbove(new DesignModelSelection(relativeTo));
		IMXMLItem insertionParent = (IMXMLItem)insertionPosition.parent();

		// Checking all instance children also counts states where only a descendant of a replaced
		// item exists.
		List<? extends IInstance> itemsToCheckForExistence = checkChildrenForExistence ? ModelUtils.getAllInstanceChildren(relativeTo) : relativeTo;
		Set<String> statesToInclude = ModelUtils.getStatesOfAnyVisualItem(itemsToCheckForExistence);
		// retainAll narrows the returned set in place to the parent's extant states, which gives
		// the intersection used above.
		statesToInclude.retainAll(model.getBaseItem(insertionParent).getExtantStates());
		
		CrossStateGeometry geomBatch = null;
		if (beginGeometryBatch)
		{
			geomBatch = new CrossStateGeometry();
				
			List<IBaseMXMLItem> baseItemsBeingReplaced = ModelUtils.getBaseItems(relativeTo);
			IBaseComponentInstance insPosLayoutParent = (IBaseComponentInstance)StatefulMXMLModelFactory.getBaseItem(ReparentingManager.getLayoutParent(insertionPosition));
			List<IComponentInstance> affectedContainers = CrossStateGeometry.findAffectedContainersForReplacePre(insPosLayoutParent, baseItemsBeingReplaced);
			
			// The batch begins before newInstance so the geometry of the affected containers is
			// captured before the model changes.
			geomBatch.beginOperation(model, affectedContainers, statesToInclude, ghc.getGeometryHelper(model));
		}
		
		IStatefulComponentInstance newItem = (IStatefulComponentInstance)insertionPosition.newInstance(className, 1);
		IBaseMXMLItem baseItem = model.getBaseItem(newItem); 
		// When no base item is found, the included states are left untouched.
		if (baseItem != null)
			baseItem.setIncludedStates(statesToInclude, null, false);
		
		CreateInstanceResult result = new CreateInstanceResult();
		result.newInstance = newItem;
		result.geometryBatch = geomBatch;
		return result;
	}
	
	/**
	 * Builds a geometry item filter from the same insertion position and affected containers that
	 * createInstanceForReplace uses, plus the items themselves, so both see the same set of
	 * affected objects.
	 */
	public static IItemFilter makeFilterForReplace(IStatefulMXMLModel model, List<? extends IInstance> items)
	{
		IModelPosition insertionPosition = model.getInsertionPositionProvider().getInsertionPositionAbove(new DesignModelSelection(items));
		IMXMLItem insertionParent = (IMXMLItem)insertionPosition.parent();
		
		IBaseComponentInstance insPosLayoutParent = (IBaseComponentInstance)StatefulMXMLModelFactory.getBaseItem(ReparentingManager.getLayoutParent(insertionPosition));
		List<IBaseMXMLItem> relevantBaseItems = ModelUtils.getBaseItems(items);
		List<IComponentInstance> otherAffectedItems = CrossStateGeometry.findAffectedContainersForReplacePre(insPosLayoutParent, relevantBaseItems);
		relevantBaseItems.addAll(CollectionsUtil.cast(otherAffectedItems, IBaseComponentInstance.class));
		return GeometryUtil.makeItemFilterForSource(relevantBaseItems);
	}

	public IModelPosition makeInsertionPosition(IInstanceHolder newParent, IMXMLItem beforeItem) throws ModelEditException
	{
		newParent.makeInsertionPosition();
		// With no beforeItem the position comes from the holder itself, after
		// makeInsertionPosition has prepared it; otherwise it is the position of beforeItem.
		IModelPosition position = (beforeItem == null) ? (IModelPosition)newParent.getInsertionPosition(3) : beforeItem.getPosition(0);
		return position;
	}
	

	/**
	 * Delete the items selected in the layers panel from all states.
	 */
	public int deleteSelectionFromBaseModel(IBaseMXMLModel baseModel) throws ModelEditException
	{
		// One undo transaction makes the whole deletion a single undo step, and it is closed even
		// if removal throws. The layers panel selection is used, with the root filtered out.
		ThermoUndoSystem.getInstance().beginUndoTransaction("Delete selection in all states");
		try {
			List<IDesignItem> itemsToRemove = getRemovableSelectedItems(baseModel, false);
			return deleteItemsFromBaseModel(baseModel, itemsToRemove);
		}
		finally {
			ThermoUndoSystem.getInstance().endUndoTransaction();
		}
	}
	
	/**
	 * Removing base items deletes them from every state, so the geometry wrapper covers all
	 * states. The return value is the number of items passed, and it is 0 for an empty list, in
	 * which case nothing is touched.
	 */
	public int deleteItemsFromBaseModel(IBaseMXMLModel baseModel, List<IDesignItem> items) throws ModelEditException
	{
		if (items.size() > 0)
		{
			IStatefulMXMLModel offscreenModel = (IStatefulMXMLModel)StatefulMXMLModelFactory.getStatefulModel(baseModel);
			DocumentEditWrapper documentEditWrapper = DocumentEditWrapper.beginForBaseItems(offscreenModel, CollectionsUtil.cast(items, IBaseMXMLItem.class), GeometryBatch.States.all,
					"deleteItemsFromBaseModel", DocumentEditWrapper.UIUpdates.normal);
			try {
				// The edit batch is nested inside the geometry wrapper and ends first, so the
				// wrapper's end sees the finished edits when it normalizes groups.
				baseModel.beginEditBatch();
				try {
					for (IDesignItem item : items)
						item.remove();
				}
				finally {
					baseModel.endEditBatch();
				}
			}
			finally {
				documentEditWrapper.end(GeometryBatch.NormalizeGroups.yes);
			}
		}
		
		return items.size();
	}
	
	/**
	 * Delete the selected artboard items from the current state.
	 */
	public int deleteArtboardSelection(IStatefulMXMLModel model, boolean okToChangeStates) throws ModelEditException
	{
		assert(model != null);
		
		int ret = 0;
		// A null token means the structural edit is not allowed, and the method returns 0 without
		// changing anything; a non-null token is always repaired afterwards.
		ImportRepairToken token = StructuralEditApprover.isDeleteAllowed2(true);
		if (token != null)
		{
			try {
				ret = finishDeleteArtboardSelection(model, okToChangeStates);
			}
			finally {
				token.repair();
			}
		}
		return ret;
	}

	/**
	 * First checks the selection for bindings that exist only in the viewed state and asks the
	 * user to confirm; declining returns 0. It then removes the artboard selection from the
	 * current state only and returns the count removed, with the root excluded.
	 */
	private int finishDeleteArtboardSelection(IStatefulMXMLModel model, boolean okToChangeStates) throws ModelEditException
	{
		// Ask for confirmation if the selected items are targeted by bindings that are not in any other state.
		String currentState = ((IStatefulComponentInstance)model.getRoot()).getViewedState();
		DataBindingVisitor visitor = new DataBindingVisitor(new DataBindingVisitor.BindingNotInAnyOtherState(currentState));	
		
		List<? extends IInstance> selection = getSelectionForModel(model, true);
		for (IInstance item :selection)
			visitor.visit(model.getBaseItem(item));
		
		if (!visitor.confirmIssues(ThermoMessages.getString("States.errRemoveFromState")))
			return 0;
		
		// The artboard selection is read again after the confirmation dialog rather than reusing
		// the earlier list.
		List<? extends IInstance> items = getSelectionForModel(model, true);
		if (items.size() > 0)
		{
			// currentFast limits geometry tracking to the viewed state, matching a removal that
			// affects only that state.
			DocumentEditWrapper documentEditWrapper = DocumentEditWrapper.beginForStatefulItems(model, (List<? extends IInstance>)items, GeometryBatch.States.currentFast, 
																"Delete selection in current state", DocumentEditWrapper.UIUpdates.normal);
			try {
				return removeItemsFromModel(model, items);
			}
			finally {
				documentEditWrapper.end(GeometryBatch.NormalizeGroups.yes);
			}
		}
		
		return 0;
	}
	
	/**
	 * Cut removes items, so it passes through the same approval gate and token repair as delete;
	 * copy and paste skip it.
	 */
	public void cut() throws ModelEditException
	{
		ImportRepairToken token = StructuralEditApprover.isDeleteAllowed2(true);
		if (token != null)
		{
			try {
				UIModel uiModel = UIModel.getInstance();
				doCutCopy((IStatefulMXMLModel)uiModel.getCurrentMXMLModel(), true);
			}
			finally {
				token.repair();
			}			
		}
	}
	public void copy()
	{
		UIModel uiModel = UIModel.getInstance();
		doCutCopy((IStatefulMXMLModel)uiModel.getCurrentMXMLModel(), false);
	}
	public void paste() throws ModelEditException
	{
		UIModel uiModel = UIModel.getInstance();
		doPaste((IStatefulMXMLModel)uiModel.getCurrentMXMLModel());
	}
	
	/** Switch the class of the instance, carrying over bitmap smoothing and stripping properties the new class can't take */
	public IComponentInstance switchClassAndFixup(IComponentInstance ci, String newClassName) throws ModelEditException
	{
		// The whole switch runs in one edit batch, so property stripping, the class change and
		// smoothing restoration form one edit.
		IComponentInstance result = null;
		
		IMXMLModel model = ci.getModel();
		model.beginEditBatch();
		try {
			// Properties are edited on the base item so that setPropertyInAllStates clears or sets
			// them across every state.
			IBaseComponentInstance baseCi = (IBaseComponentInstance)((model instanceof IStatefulMXMLModel) ? ((IStatefulMXMLModel)model).getBaseItem(ci) : ci);

			boolean isSmoothedBitmap = false;
			// The stateful item is checked first; the base item's properties are scanned only if
			// one of these names is present.
			if ( ci.hasProperty("maskType") || ci.hasProperty("blendMode") || ci.hasProperty("smooth") || ci.hasProperty("smoothBitmapContent") )
			{
				List<String> propsToRemove = new ArrayList<String>();
				for (IMXMLProperty prop : baseCi.getProperties())
				{
					String name = prop.getPropertyName();
					String value = prop.getStringValue();

					// Only blendMode with the value "auto" is stripped; any other blend mode is
					// carried to the new class.
					if ( "blendMode".equals(name) && "auto".equals(value) )
						propsToRemove.add("blendMode");
					else if ( "smooth".equals(name) || "smoothBitmapContent".equals(name) )
					{
						// Both smoothing properties are removed whatever their value, and a "true"
						// value in either one is remembered so it can be reapplied after the
						// switch.
						propsToRemove.add(name); // remove from switched object
						if ( value.equals(IMXMLConstants.TRUE) )
							isSmoothedBitmap = true; // note for later
					}
				}
				
				// Names are collected first and cleared afterwards, so the property list is not
				// changed while it is being iterated.
				for (String prop : propsToRemove)
					baseCi.setPropertyInAllStates(prop, (String)null);
			}
			// Switching to RichEditableText also clears mask and luminosity settings in all
			// states; getSwitchClassWarnings reports the mask loss ahead of time.
			if ( newClassName.equals("spark.components.RichEditableText") )
			{
				baseCi.setPropertyInAllStates("mask", (String)null);
				baseCi.setPropertyInAllStates("maskType", (String)null);
				baseCi.setPropertyInAllStates("luminosityClip", (String)null);
				baseCi.setPropertyInAllStates("luminosityInvert", (String)null);
			}

			// switchClass returns the replacement base item, and baseCi is reassigned so that
			// later edits target the new object.
			baseCi = baseCi.switchClass(newClassName, true);
			
			// Smoothing is restored on whichever of the two properties the new class supports; the
			// assert flags a class that has neither.
			if ( isSmoothedBitmap )
			{
				if ( baseCi.hasProperty("smooth") )
					baseCi.setPropertyInAllStates("smooth", IMXMLConstants.TRUE);
				else if ( baseCi.hasProperty("smoothBitmapContent") )
					baseCi.setPropertyInAllStates("smoothBitmapContent", IMXMLConstants.TRUE);
				else
					assert(false);
			}

			// A stateful model gets back the stateful view of the new base item; otherwise the
			// base item itself is returned.
			result = (IComponentInstance)((model instanceof IStatefulMXMLModel) ? ((IStatefulMXMLModel)model).getStatefulItem(baseCi) : baseCi);
		}
		finally {
			model.endEditBatch();
		}
		
		return result;
	}

	public Set<SwitchClassWarning> getSwitchClassWarnings(IComponentInstance ci, String newClassName)
	{
		// Returns an empty set for every target class except RichEditableText; being a set,
		// several mask properties still yield one warning.
		Set<SwitchClassWarning> result = new HashSet<SwitchClassWarning>();
		
		if ( newClassName.equals("spark.components.RichEditableText") )
		{
			IMXMLModel model = ci.getModel();
			IBaseComponentInstance baseCi = (IBaseComponentInstance)((model instanceof IStatefulMXMLModel) ? ((IStatefulMXMLModel)model).getBaseItem(ci) : ci);

			for (IMXMLProperty prop : baseCi.getProperties())
			{
				if ( prop.getPropertyName().equals("mask") )
					result.add(SwitchClassWarning.MASK_STRIPPED);
			}
		}

		return result;
	}
	
	// -----------------------------------------
	// Below are private utility methods
	// -----------------------------------------

	private List<? extends IInstance> getSelectionForModel(IMXMLModel model, boolean fromArtboard)
	{
		// Chooses between the artboard selection and the layers panel selection held by the
		// workspace selection manager for this model.
		ISelectionManager sm = WorkspaceManager.getSelectionManager(model);
		List<? extends IInstance> selection = fromArtboard ? sm.getSelectionForArtboard() : sm.getSelectionForLayersPanel();
		return selection;
	}
	
	/**
	 * Removes the items in one edit batch and counts only those actually removed. Example: root
	 * plus two children selected returns 2, because the root is skipped by identity.
	 */
	private int removeItemsFromModel(IMXMLModel model, List<? extends IInstance> items) throws ModelEditException
	{
		IDesignItem root = model.getRootItem();
		model.beginEditBatch();
		try {
			int numDeleted = 0;
			for (IDesignItem item : items)
				if (item != root) // never delete the root
				{
					item.remove();
					++numDeleted;
				}
			return numDeleted;
		}
		finally {
			model.endEditBatch();
		}
	}

	/**
	 * Same selection source as getSelectionForModel, with the root item dropped by identity so
	 * callers can never remove it.
	 */
	private List<IDesignItem> getRemovableSelectedItems(IMXMLModel model, boolean fromArtboard)
	{
		List<? extends IInstance> selection = getSelectionForModel(model, fromArtboard);

		List<IDesignItem> result = new ArrayList<IDesignItem>();
		IDesignItem root = model.getRootItem();
		for (IDesignItem item : selection)
		{
			if (item != root)
				result.add(item);
		}
		
		return result;
	}
	
	/**
	 * cut or copy
	 */
	private void doCutCopy(IStatefulMXMLModel model, boolean cut)
	{
		// The helper cache is disposed in the finally block. Exceptions are logged rather than
		// thrown, so callers of cut and copy get no failure signal.
		GeometryHelperCache ghc = new GeometryHelperCache();
		ThermoUndoSystem.getInstance().beginUndoTransaction(cut ? "cut" : "copy");
		try {
			ISelectionManager sm = WorkspaceManager.getSelectionManager(model);
			List<? extends IInstance> items = sm.getSelectionForArtboard();
			
			// The project fixer token is taken before the items are cut, while they are still in
			// their source model.
			Object projectFixerToken = ProjectFixer.getInstance().beforeReparentBetweenModels(items, true);

			// One transform string per item, in selection order, so paste can match them to the
			// pasted items by index.
			List<String> objectTransforms = getTransformsRelativeToMain(items, ghc);
			List<String> constrainedSizes = ConstraintHeuristics.saveConstrainedObjectSizes(ModelUtils.getVisualSelfOrChildren(items),
																										ghc.getGeometryHelper(model));
			
			// The source model id lets paste decide whether constraints still apply in the target
			// document.
			String sourceModelId = SharedModelManager.getInstance().findModelId(model);
			
			// Extra info stored with the clipboard contents, used for fixups on paste
			Map<String, Object> extraInfo = new HashMap<String, Object>();
			extraInfo.put(KEY_PROJECT_FIXER_TOKEN, projectFixerToken);
			extraInfo.put(KEY_OBJECT_TRANSFORMS, objectTransforms);
			extraInfo.put(CONSTRAINED_SIZES_TOKEN, constrainedSizes);
			extraInfo.put(SOURCE_MODEL_TOKEN, sourceModelId);
			
			// The map is encoded into one string and passed as the only element of xtra;
			// doPasteComplete decodes xtra[0].
			ExternalInterfaceEncoder encoder = new ExternalInterfaceEncoder();
			encoder.param(extraInfo);
			String[] xtra = { encoder.result.toString() };
			
			if (cut)
			{
				// UI updates are held while the cut runs, and the wrapper's end normalizes groups
				// once the items are gone.
				DocumentEditWrapper documentEditWrapper = DocumentEditWrapper.beginForStatefulItems(model, (List<? extends IInstance>)items, GeometryBatch.States.currentFast, "cut", DocumentEditWrapper.UIUpdates.hold);
				try {
					model.cut(items, xtra);
				}
				finally {
					documentEditWrapper.end(GeometryBatch.NormalizeGroups.yes);
				}
			}
			else
				model.copy(items, xtra);
		}
		catch (Exception ex)
		{
			Activator.log("Error handling ArtBoard cut command", ex);
		}
		finally {
			ThermoUndoSystem.getInstance().endUndoTransaction();
			
			ghc.dispose();
		}
	}
	
	/**
	 * These keys are shared by doCutCopy and doPasteComplete, and both sides must use the same
	 * names for the extra info to round-trip.
	 */
	private static final String KEY_PROJECT_FIXER_TOKEN = "projectFixerToken";
	private static final String KEY_OBJECT_TRANSFORMS = "objectTransforms";
	private static final String CONSTRAINED_SIZES_TOKEN = "constrainedObjectSizes";
	private static final String SOURCE_MODEL_TOKEN = "sourceModelId";
	
	/**
	 * Items that are not component instances get an empty string, which keeps the list aligned
	 * index for index with items.
	 */
	private static List<String> getTransformsRelativeToMain(List<? extends IInstance> items, GeometryHelperCache ghc)
	{
		List<String> result = new ArrayList<String>();
		
		for (IInstance item : items)
		{
			if (item instanceof IComponentInstance)
			{
				Transform transform = Transform.getTransformRelativeToMain((IComponentInstance)item, ghc);
				result.add(transform.asString());
			}
			else
				result.add(IXMLConstants.emptyString);
		}
		return result;
	}
	
	/**
	 * Relies on the pasted items arriving in the same count and order as the copied ones; entries
	 * for non-component items are skipped.
	 */
	private static void setTransformsRelativeToMain(List<? extends IInstance> items, List<String> transforms, GeometryHelperCache ghc) throws ModelEditException
	{
		assert (items.size() == transforms.size());
	
		for (int i=0; i < items.size(); ++i)
		{
			IInstance item = items.get(i);
			String transformString = transforms.get(i);
			
			if (item instanceof IComponentInstance)
			{
				Transform transform = new Transform(transformString);
				Transform.setTransformRelativeToMain((IComponentInstance)item, transform, ghc);
			}
		}
	}

	/**
	 * paste
	 */
	private void doPaste(IStatefulMXMLModel model)
	{
		// The paste runs in one undo transaction, and failures are logged instead of thrown.
		ThermoUndoSystem.getInstance().beginUndoTransaction("paste");
		try
		{
			log("doPaste into model: "+model);
			IModelPosition insertionPosition = model.getInsertionPositionProvider().getInsertionPosition();

			assert(ModelUtils.getLayoutParent((IMXMLItem)insertionPosition.parent()) == model.getRoot());
			
			DesignModelSelection pasted;
			
			// Captures the extra strings the model hands back once the paste finishes; xtra stays
			// null if pasteComplete is never called, and doPasteComplete then skips all fixups.
			class XtraSavingPPP implements IPostPasteProcessor
			{
				public String[] xtra;
				public void pasteComplete(DesignModelSelection selection, String[] xtra)
				{
					this.xtra = xtra;
				}
			};
			XtraSavingPPP ppp = new XtraSavingPPP();
			model.registerPostPasteProcessor(ppp);
			
			pasted = model.paste(insertionPosition);

			assert(WorkspaceManager.modelContainsItems(model, pasted.getMXMLItems()));
			
			// Fixups run after paste returns, using the extra info captured by the processor
			// registered above.
			doPasteComplete(model, pasted, ppp.xtra);
		}
		catch (Exception ex)
		{
			Activator.log("Error handling ArtBoard paste command", ex);
		}
		finally {
			ThermoUndoSystem.getInstance().endUndoTransaction();
		}
	}
	
	/**
	 * An empty selection changes nothing, not even the current selection. Otherwise fixups run
	 * only when extra info exists, and the pasted items are selected afterwards, including after a
	 * ModelEditException, with the list reflecting whatever filtering had already happened.
	 */
	private void doPasteComplete(IStatefulMXMLModel currentModel, DesignModelSelection selection, String[] xtra)
	{
		if (!selection.isEmpty())
		{
			List<? extends IInstance> items = CollectionsUtil.filter(selection, IInstance.class);
			
			GeometryHelperCache ghc = new GeometryHelperCache();
			try
			{
				if (xtra != null)
				{
					Map<String,?> extraInfo = (Map<String,?>)ExternalInterfaceParser.instance.parseValue(xtra[0]);
					String sourceModelId = (String)extraInfo.get(SOURCE_MODEL_TOKEN);
					// Pasting into another document, or into one whose base model is not
					// resizable, strips all constraints and restores the saved sizes so objects
					// keep the dimensions they were copied with.
					if (!isSameResizabilityContext(sourceModelId, currentModel))
					{
						List<IComponentInstance> visualItems = ModelUtils.getVisualSelfOrChildren(items);
						
						ConstraintHeuristics.stripAllConstraints(visualItems, ghc.getGeometryHelper(currentModel));

						List<String> constrainedSizes = (List<String>)extraInfo.get(CONSTRAINED_SIZES_TOKEN);
						ConstraintHeuristics.restoreObjectSizes(visualItems, constrainedSizes, ghc.getGeometryHelper(currentModel));
					}
					
					List<String> objectTransforms = (List<String>)extraInfo.get(KEY_OBJECT_TRANSFORMS);
					setTransformsRelativeToMain(items, objectTransforms, ghc);

					assert(WorkspaceManager.modelContainsItems(currentModel, items));
					// ProjectFixer may return a different list, so it is filtered to instances
					// again and reassigned.
					items = CollectionsUtil.filter(ProjectFixer.getInstance().afterReparentBetweenModels(items, extraInfo.get(KEY_PROJECT_FIXER_TOKEN), true),
																												IInstance.class);
					assert(WorkspaceManager.modelContainsItems(currentModel, items));
					
					currentModel.beginEditBatch();
					try
					{
						// Items that would form circular references are hidden from every state by
						// giving them an empty included-state set, and then dropped from the list
						// so later fixups and the selection skip them.
						List<IInstance> itemsIntroducingCycles = CircularReferenceFixer.getInstance().findItemsInCycles(items);
						for  (IInstance itemToDelete : itemsIntroducingCycles)
						{
							// TODO: Not a GeometryBatch, so geometry could be wrong as it's not within a geometry update.
							StatefulMXMLModelFactory.getBaseItem(itemToDelete).setIncludedStates(new HashSet<String>(), null, true);
						}
						
						items.removeAll(itemsIntroducingCycles);
					}
					finally {
						currentModel.endEditBatch();
					}
					
					IGeometryHelper geometryHelper = ghc.getGeometryHelper(currentModel);
					// Pending geometry updates must complete before component fixups read
					// geometry.
					geometryHelper.waitForUpdateComplete(); // wait for pending geometry updates
					
					geometryHelper.fixupComponents(CollectionsUtil.filter(items, IComponentInstance.class), true, true);
					
					GeometryManager.fixupComponentBounds(CollectionsUtil.filter(items, IComponentInstance.class));
					
					// deal with fonts
					for (IInstance potentialFontItem: items) 
					{
						FontMapCleaner.embedFontsForItem(currentModel, potentialFontItem);
					}					
				}
			}
			catch (ModelEditException e)
			{
				GlobalLog.log("Error while doing post-paste fixups on pasted items: "+selection, e);
			}
			finally {
				ghc.dispose();
			}
			WorkspaceManager.getInstance().setSelection(currentModel, items);
		}
	}
	
	/**
	 * True only when the current model has the same id as the source and its base model is
	 * resizable. Example: pasting back into the same non-resizable document gives false, so
	 * constraints are stripped; a null source id also gives false.
	 */
	private static boolean isSameResizabilityContext(String sourceModelId, IStatefulMXMLModel currentModel )
	{
		boolean result = false;
		
		String currentModelId = SharedModelManager.getInstance().findModelId(currentModel);
		result = currentModelId.equals(sourceModelId); 
		
		result = result && ItemUtils.isResizable(currentModel.getBaseModel());
		
		return result;
	}
	
	/**
	 * Debug output is off; log prints to standard out only when this flag is set to true.
	 */
	private boolean doLog = false;
	private void log(String msg)
	{
		if (doLog)
			System.out.println("MXMLModelManipulations: "+msg);
	}

	/**
	 * Builds an XML declaration and an empty root element with one namespace declaration. Example:
	 * prefix "s", URI "U", tag "Group" gives the declaration, a newline, then <s:Group
	 * xmlns:s="U"></s:Group>.
	 */
	public static String createEmptyModelContent(String rootNSPrefix, String rootNSURI, String rootTagName)
	{
		return 	"<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<"+rootNSPrefix+":"+rootTagName+" xmlns:"+rootNSPrefix+"=\""+rootNSURI+"\">" + 
				"</"+rootNSPrefix+":"+rootTagName+">";
	}

}
