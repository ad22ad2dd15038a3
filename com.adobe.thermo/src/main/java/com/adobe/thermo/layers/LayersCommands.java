/*
 * Serves the layers panel's remote calls against the current design model. It toggles visibility
 * and locks, reparents the layers selection within one model or across design stack frames, adds,
 * duplicates and deletes layers, and renames items. It also answers synchronous queries about
 * visibility, locks, states and managed layout. A single shared instance is reached through
 * getInstance. Most structural edits run inside an undo transaction, an edit batch, a document
 * edit wrapper or an import repair token, each closed in a finally block. When a move leaves the
 * model unchanged, the panel is told through modelNotChanged; setVisible, deleteLayer and
 * setLocked stamp lastCalledTime, which getElapsedTime reports.
 */
package com.adobe.thermo.layers;

import com.adobe.flexbuilder.codemodel.common.XMLName;
import com.adobe.flexbuilder.codemodel.mxml.IMXML4Language;
import com.adobe.flexbuilder.designmodel.DesignModelSelection;
import com.adobe.flexbuilder.designmodel.IDesignItem;
import com.adobe.flexbuilder.designmodel.IDesignModel;
import com.adobe.flexbuilder.designmodel.ModelEditException;
import com.adobe.flexbuilder.mxmlmodel.DesignLayer;
import com.adobe.flexbuilder.mxmlmodel.IBaseMXMLItem;
import com.adobe.flexbuilder.mxmlmodel.IBaseMXMLModel;
import com.adobe.flexbuilder.mxmlmodel.IComponentInstance;
import com.adobe.flexbuilder.mxmlmodel.IDesignLayer;
import com.adobe.flexbuilder.mxmlmodel.IInstance;
import com.adobe.flexbuilder.mxmlmodel.IInstanceHolder;
import com.adobe.flexbuilder.mxmlmodel.IMXMLItem;
import com.adobe.flexbuilder.mxmlmodel.IMXMLModel;
import com.adobe.flexbuilder.mxmlmodel.IPostPasteProcessor;
import com.adobe.flexbuilder.mxmlmodel.ISelectionManager;
import com.adobe.flexbuilder.mxmlmodel.IStatefulMXMLItem;
import com.adobe.flexbuilder.mxmlmodel.MXMLItem;
import com.adobe.flexbuilder.mxmlmodel.ModelUtils;
import com.adobe.flexbuilder.mxmlmodel.states.IStatefulComponentInstance;
import com.adobe.flexbuilder.mxmlmodel.states.IStatefulMXMLModel;
import com.adobe.flexbuilder.mxmlmodel.states.StatefulMXMLModelFactory;
import com.adobe.flexbuilder.util.logging.GlobalLog;
import com.adobe.flexide.fcproject.FCConstraintChecker;
import com.adobe.thermo.ThermoMessages;
import com.adobe.thermo.core.Command;
import com.adobe.thermo.core.ListItemsAreSharedObjects;
import com.adobe.thermo.core.RemoteFunction;
import com.adobe.thermo.core.Synchronous;
import com.adobe.thermo.core.flashviews.FlexAlert;
import com.adobe.thermo.core.importrepair.ImportRepairToken;
import com.adobe.thermo.core.menus.ContextMenu;
import com.adobe.thermo.core.remoteobject.IRemoteObjectImplementation;
import com.adobe.thermo.core.sharedmodel.SharedModelManager;
import com.adobe.thermo.core.workspace.DesignVisibility;
import com.adobe.thermo.core.workspace.IDesignStackFrame;
import com.adobe.thermo.core.workspace.WorkspaceManager;
import com.adobe.thermo.designstack.DesignStackCommands;
import com.adobe.thermo.dialog.FlexIssuesDialog;
import com.adobe.thermo.geometry.DocumentEditWrapper;
import com.adobe.thermo.geometry.GeometryBatch;
import com.adobe.thermo.geometry.GeometryManager;
import com.adobe.thermo.interfaces.LayersFlexInterface;
import com.adobe.thermo.modelmanipulation.CircularReferenceFixer;
import com.adobe.thermo.modelmanipulation.MXMLModelManipulations;
import com.adobe.thermo.modelmanipulation.ProjectFixer;
import com.adobe.thermo.modelmanipulation.ReparentingManager;
import com.adobe.thermo.modelmanipulation.editconflictmanager.StructuralEditApprover;
import com.adobe.thermo.models.UIModel;
import com.adobe.thermo.states.DataBindingVisitor;
import com.adobe.thermo.states.StateSharingUtils;
import com.adobe.thermo.undo.ThermoUndoSystem;
import com.adobe.thermo.utils.NameUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Remote object implementation whose annotated public methods are called by the layers panel;
 * Synchronous ones return values the panel waits for, Command ones perform edits.
 */
public class LayersCommands
	implements IRemoteObjectImplementation
{
	public static LayersCommands getInstance()
	{
		return _instance;
	}

	/**
	 * Created eagerly when the class loads; the private constructor below keeps this the only
	 * instance.
	 */
	private static LayersCommands _instance = new LayersCommands();
	private LayersCommands()
	{

	}

	 IPostPasteProcessor ppp = new LayerPostPasteProcessor();
	/**
	 * Holds the epoch-millisecond time of the last setVisible, deleteLayer or setLocked call; it
	 * starts at zero, so before any such call getElapsedTime clamps to Integer.MAX_VALUE.
	 */
	public long lastCalledTime = 0;

	@RemoteFunction ("x,y")
	public void layerContextMenu(double x, double y)
	{
		ContextMenu menu = LayerContextMenu.createMenu();
		if (menu != null)
		{
			menu.show((int)x, (int)y);
		}
	}

	@Synchronous
	@RemoteFunction
	public int getElapsedTime()
	{
		// Differences that do not fit in an int are clamped; with lastCalledTime still zero, the
		// current epoch milliseconds far exceed Integer.MAX_VALUE, so the clamp is returned.
		if ((System.currentTimeMillis() - lastCalledTime) < Integer.MAX_VALUE)
		{
			return new Long(System.currentTimeMillis() - lastCalledTime).intValue();
		}
		return Integer.MAX_VALUE;
	}

	@Command
	@RemoteFunction ("baseItem,isVisible")
	public void setVisible(IBaseMXMLItem	baseItem, Boolean isVisible)
		throws ModelEditException
	{
		// The panel sends a base item; it is mapped to its stateful counterpart in the current
		// model before the real work is done.
		setVisible(UIModel.getInstance().getStatefulItemInCurrentModel(baseItem), isVisible);
	}

	public void setVisible(IStatefulMXMLItem	statefulItem, Boolean isVisible)
		throws ModelEditException
	{
		// Stamped even when the item is not an instance and nothing else happens.
		lastCalledTime = System.currentTimeMillis();
		if (statefulItem instanceof IInstance)
		{
			// A bound visible property needs confirmation unless dialogs are suppressed; Cancel
			// aborts with the eyeball untouched, while OK forces the item hidden whatever value
			// was requested.
			if (DesignVisibility.Utils.isVisiblePropertyBound((IInstance)statefulItem) &&
				(! WorkspaceManager.getInstance().getSuppressDialogs()))
			{
				if (! promptToRemoveVisibilityBinding(statefulItem))
				{
					return;
				}
				isVisible = false;
			}
			DesignVisibility.setEyeball((IInstance)statefulItem, isVisible.booleanValue(), true);
			// Hidden instances are dropped from the selection of their model.
			if (! isVisible.booleanValue())
			{
				removeFromSelection(statefulItem);
			}
			HideShowMenuItem.getInstance().updateUI();
		}
	}

	private boolean promptToRemoveVisibilityBinding(IStatefulMXMLItem statefulItem)
	{
		HashSet<IBaseMXMLItem>instanceSet = new HashSet<IBaseMXMLItem>();
		instanceSet.add(statefulItem.getBaseItem());
		// The dialog lists the binding issues of this one item's base item; only the OK button
		// counts as consent, and any other dismissal returns false.
		FlexAlert.DismisserId choice = FlexIssuesDialog.showModal(ThermoMessages.getString("Layers.errDeletesCodeTitle"), //$NON-NLS-1$
					ThermoMessages.getString("Layers.errDeletesVisibilityBoundCode"), //$NON-NLS-1$
					 DataBindingVisitor.issuesToString(instanceSet),
					FlexAlert.DismisserSet.OK_CANCEL);
		if (choice == FlexAlert.DismisserId.OK)
		{
			return true;
		}
		return false;
	}

	@Synchronous
	@RemoteFunction ("item")
	public Boolean isVisible(IStatefulMXMLItem	item)
	{
		if (item instanceof IInstance)
		{
			assert (UIModel.getInstance().getCurrentMXMLModel() == item.getModel());
			return DesignVisibility.getEyeball((IInstance)item);
		}
		// Items that are not instances always report invisible.
		return false;
	}

	private void removeFromSelection(IMXMLItem node)
	{
		if (node instanceof IInstance)
		{
			WorkspaceManager.getSelectionManager(node.getModel()).remove((IInstance)node);
		}
	}

	@Command
	@RemoteFunction ("parent,beforeItem")
	public void reparentSelection(IBaseMXMLItem parent, IBaseMXMLItem beforeItem)
			throws ModelEditException
	{
		assert ((parent == null) || (parent.getModel() == UIModel.getInstance().getCurrentBaseModel()));
		assert ((beforeItem == null) || beforeItem.getModel() == UIModel.getInstance().getCurrentBaseModel());
		// Both arguments must belong to the current base model; the work runs against the current
		// stateful model.
		doReparentWithinModel(UIModel.getInstance().getCurrentMXMLModel(), parent, beforeItem);
	}

	public void doReparentWithinModel(IStatefulMXMLModel stModel, IBaseMXMLItem destinationParent,
									  IBaseMXMLItem destinationBeforeItem)
		throws ModelEditException
	{
		// Precondition: the destination parent is a non-null instance holder, since it is cast
		// without a check below.
		assert (destinationParent != null);
		assert (destinationParent instanceof IInstanceHolder);
		IBaseMXMLModel baseModel = stModel.getBaseModel();
		// One undo transaction covers the state sharing and the move, so both undo as a single
		// step even when the move fails.
		ThermoUndoSystem.getInstance().beginUndoTransaction("Reparent in layers panel");
		try 
		{
			((IInstanceHolder)destinationParent).makeInsertionPosition();
			// With a before item the selection lands at that item's position; otherwise it goes to
			// the parent's insertion position, which makeInsertionPosition had to prepare first.
			IDesignModel.IModelPosition position = destinationBeforeItem != null ?
								destinationBeforeItem.getPosition(0) :
								((IInstanceHolder) destinationParent).getInsertionPosition(3);

			List<? extends IInstance> selection = WorkspaceManager.getSelectionManager(baseModel).getSelectionForLayersPanel();
			// Collects every state in which any selected visual item exists, so the destination
			// parent can be shared into those states; this is skipped when the parent is the root,
			// which has no parent.
			Set<String> statesToItems = ModelUtils.getStatesOfAnyVisualItem(selection);
			if (destinationParent.getParent() != null)
			{
				StateSharingUtils.shareToStates(Collections.singleton(StatefulMXMLModelFactory.getBaseItem(destinationParent)), ((IStatefulComponentInstance) stModel.getRoot()).getViewedState(), statesToItems);
			}

			// A false result means nothing moved; the panel is notified so it can restore its own
			// view of the tree.
			if (! ReparentingManager.reparentWithinModel(baseModel,
												  selection,
												  position,
												  ReparentingManager.ReparentOperation.move))
			{
				LayersFlexInterface.getInstance().modelNotChanged();
			}


			// The moved items are selected again whether or not the move succeeded.
			WorkspaceManager.getSelectionManager(baseModel).set(selection);
		}
		finally 
		{
			ThermoUndoSystem.getInstance().endUndoTransaction();
		}
	}

	@Command
	@RemoteFunction ("sourceModel,destModel,baseDestParent,baseDestBeforeItem,copy,includeInAllStates")
	public void reparentSelectionBetweenModels(
									IStatefulMXMLModel sourceModel,
									IStatefulMXMLModel destModel,
									IBaseMXMLItem baseDestParent,
									IBaseMXMLItem baseDestBeforeItem,
									boolean copy,
									boolean includeInAllStates)
		throws ModelEditException
	{
		// Both models must be open in the design stack; their frames drive the cross-frame
		// reparent.
		IDesignStackFrame sourceFrame = WorkspaceManager.getInstance().getDesignStack().getFrameForModel(sourceModel);
		IDesignStackFrame destFrame = WorkspaceManager.getInstance().getDesignStack().getFrameForModel(destModel);
		assert sourceFrame != null;
		assert destFrame != null;
		assert baseDestBeforeItem == null || baseDestBeforeItem.getModel() == destModel.getBaseModel();
		assert baseDestParent == null || baseDestParent.getModel() == destModel.getBaseModel();

		// A null or non-holder destination falls back to the destination model's root.
		if (!(baseDestParent instanceof IInstanceHolder))
			baseDestParent = destModel.getBaseModel().getRoot();

		String viewedState = ((IStatefulComponentInstance)destFrame.getModel().getRoot()).getViewedState();

		ISelectionManager sm = WorkspaceManager.getSelectionManager(sourceModel);
		List<? extends IInstance> selection = sm.getStatefulSelectionForLayersPanel();

		// A null token means the user declined the deletion or repair; an empty selection also
		// ends the call, and any token obtained is disposed before returning.
		ImportRepairToken token = ProjectFixer.getInstance().confirmDeletionAndReparent(sourceModel.getBaseModel(), selection, true);
		if (token == null || selection.isEmpty())
		{
			LayersFlexInterface.getInstance().modelNotChanged();
			if (token != null)
				token.dispose();
			return;
		}
		// From here the token is disposed in the finally block after the undo transaction ends, on
		// every path.
		ThermoUndoSystem.getInstance().beginUndoTransaction("reparentBetweenModelsInLayers");
		try
		{
			boolean isInState = true;
			IDesignModel.IModelPosition destPosition = null;
			// If the before item has no stateful counterpart in the viewed state, it is shared
			// into that state just long enough to take its position; isInState, recorded first,
			// decides whether it is removed from the state again afterwards.
			if (baseDestBeforeItem != null)
			{
				IMXMLItem destBeforeItem = null;
				destBeforeItem = destModel.getStatefulItem(baseDestBeforeItem);
				if (destBeforeItem == null)
				{
					isInState = baseDestBeforeItem.getExtantStates().contains(viewedState);
					StateSharingUtils.shareToStates(Collections.singletonList(baseDestBeforeItem), viewedState, Collections.singleton(viewedState));
					destBeforeItem = destModel.getStatefulItem(baseDestBeforeItem);
					assert destBeforeItem != null;
				}
				destPosition = destBeforeItem.getPosition(0);

				if (!isInState)
					StateSharingUtils.doRemoveFromState(Collections.singletonList(baseDestBeforeItem), viewedState, false);
			}
			else
			{
				// A missing parent is shared into the viewed state so an insertion position
				// exists; unlike the before item, it stays in that state.
				IInstanceHolder destParent = (IInstanceHolder)destModel.getStatefulItem(baseDestParent);
				if (destParent == null)
				{
					StateSharingUtils.shareToStates(Collections.singletonList(baseDestParent), viewedState, Collections.singleton(viewedState));
					destParent = (IInstanceHolder)destModel.getStatefulItem(baseDestParent);
					assert destParent != null;
				}
				destParent.makeInsertionPosition();
				destPosition = destParent.getInsertionPosition(3);
			}
			
			// A null result means nothing was reparented; otherwise component bounds are
			// recomputed in both frames because each model changed.
			if (ReparentingManager.reparentAcrossDesignStackFrames(sourceFrame, selection, destFrame, destPosition, includeInAllStates) == null)
			{
				LayersFlexInterface.getInstance().modelNotChanged();
			}
			else
			{
				GeometryManager.fixupComponentBounds(sourceFrame.getModel());
				GeometryManager.fixupComponentBounds(destFrame.getModel());
			}
		}
		finally 
		{
			ThermoUndoSystem.getInstance().endUndoTransaction();
			token.dispose();
		}
	}

	@Command
	@RemoteFunction ("parent,beforeItem")
	public void moveBaseModelSelection(IBaseMXMLItem parent, IBaseMXMLItem beforeItem)
			throws ModelEditException
	{
		// Moves the base model's layers selection under parent, before beforeItem when given; the
		// parent must be an instance holder in that model.
		IMXMLModel model = UIModel.getInstance().getCurrentBaseModel();
		ISelectionManager sm = WorkspaceManager.getSelectionManager(model);

		// TODO: do we need the selection we copy to correspond to the stateful selection? (What are
		// the issues involved and the diffs
		// between selection and stateful selection?)
		List<? extends IInstance> sel = sm.getSelectionForLayersPanel();
		DesignModelSelection selection = new DesignModelSelection(sel);
		assert parent.getModel() == model;
		assert (beforeItem == null) || (beforeItem.getModel() == model);
		assert parent instanceof IInstanceHolder;
		if (! model.moveSelection(selection,
								  null,
	  MXMLModelManipulations.getInstance().makeInsertionPosition((IInstanceHolder)parent, beforeItem)))
        {
            LayersFlexInterface.getInstance().modelNotChanged();
        }
	}
	
	public void setMultipleSelection(List<String> sharingIds, String modelId, Boolean introspectLayers)
    {   
        // An unknown model ID is logged and the request ignored, which also skips clearing the
        // insertion layer at the end.
        IMXMLModel baseModel = (IMXMLModel)SharedModelManager.getInstance().getModel(modelId);
        if (baseModel == null) {
            System.err.println(new StringBuilder("LayersCommands.setMultipleSelection: WARNING: could not resolved base model ID ")
                    .append(modelId).append(".").toString() + " Ignoring selection request.");
            return;
        }
        
        // Convert the sharing IDs to items of the base model.
        List<IMXMLItem> items = UIModel.getInstance().sharingIdsToIMXMLItems(sharingIds, baseModel);
        if ( items != null) {
            // Only instances are passed to the selection manager; other resolved items are
            // dropped.
            List<IInstance>cleanedItems = new ArrayList<IInstance>();
            for (IMXMLItem item: items) {
                if (item instanceof  IInstance) {
                    cleanedItems.add((IInstance)item);
                }
            }
            ISelectionManager sm = WorkspaceManager.getInstance().getDesignStack().getFrameForModel(baseModel).getSelectionManager();
            sm.set(cleanedItems);
        } else {
            System.err.println(new StringBuilder("LayersCommands.setMultipleSelection: WARNING: could not resolve base model ID ")
                    .append(modelId).append(" when searching for items.").toString()
                    + " Ignoring selection request.");
        }
        // Runs whether or not the items resolved, so any insertion layer chosen before is
        // forgotten.
        UIModel.getInstance().getCurrentMXMLModel().getInsertionPositionProvider().clearInsertionLayer();
	}
	
	@Command
	@RemoteFunction
	public void deleteLayer() throws ModelEditException
	{
		lastCalledTime = System.currentTimeMillis();
		// A null token means the delete was not approved and nothing happens; once approved,
		// repair runs even when the deletion throws.
		ImportRepairToken token = StructuralEditApprover.isDeleteAllowed2(false);
		if (token != null)
		{
			try
			{
				MXMLModelManipulations.getInstance().deleteSelectionFromBaseModel(
									UIModel.getInstance().getCurrentBaseModel());
			}
			finally
			{
				token.repair();
			}
		}
	}

	@Command
	@RemoteFunction
	public void addLayer() throws ModelEditException
	{
		IStatefulMXMLModel sModel = UIModel.getInstance().getCurrentMXMLModel();
		
		// The edit batch groups creation, naming and the insertion-layer change, and is ended even
		// when a step throws.
		sModel.beginEditBatch();
		try	{
			IMXMLModel model = sModel.getBaseModel();
			// Top-level layers are created under the base model's root; the name is chosen by
			// scanning that model's whole tree.
			IDesignModel.IModelPosition insertionPosition = model.getRoot().getPosition(3);
			IDesignLayer comp = createDesignLayerTag(insertionPosition, model);
			comp.setLayerName(generateLocallyUniqueLayerName(comp, model));
			// The new layer's stateful counterpart becomes the insertion layer, then setSelection
			// is called for the topmost frame, whose index is the stack size minus one.
			sModel.getInsertionPositionProvider().setInsertionLayer((IDesignLayer)sModel.getStatefulItem(comp));
			DesignStackCommands.getInstance().setSelection(WorkspaceManager.getInstance().getDesignStack().size()-1,null);
		}
		finally {
			sModel.endEditBatch();
		}
	}
	
	@Command
	@RemoteFunction
	public void addSublayer() throws ModelEditException
	{
		IStatefulMXMLModel sModel = UIModel.getInstance().getCurrentMXMLModel();
		
		sModel.beginEditBatch();
		try	{
			// Unlike addLayer, the new layer goes to the current insertion position, so it nests
			// inside the insertion layer, and the stateful model is used for creation and naming.
			IDesignModel.IModelPosition insertionPosition = sModel.getInsertionPositionProvider().getInsertionPosition();
			IDesignLayer comp = createDesignLayerTag(insertionPosition, sModel);
			comp.setLayerName(generateLocallyUniqueLayerName(comp, sModel));
			sModel.getInsertionPositionProvider().setInsertionLayer((IDesignLayer)sModel.getStatefulItem(comp));
			DesignStackCommands.getInstance().setSelection(WorkspaceManager.getInstance().getDesignStack().size()-1,null);
		}
		finally {
			sModel.endEditBatch();
		}
	}

	@Synchronous
	@RemoteFunction ("item,destModel,sourceModel")
	public boolean canReparent(IBaseMXMLItem item, IStatefulMXMLModel destModel, IBaseMXMLModel sourceModel)
	{
		// Only instances can be reparented; it answers true when moving the item into destModel
		// would not create a reference cycle.
		assert (destModel != null);
		assert (item.getModel() == sourceModel);
		if (item instanceof IInstance)
		{
			IInstance instance = (IInstance) item;
			return !CircularReferenceFixer.getInstance().wouldReparentingIntroduceCycles(destModel, Collections.singletonList(instance));
		}
		return false;
	}

	@Command
	@RemoteFunction
	public void duplicateLayers() throws ModelEditException
	{
		// Assumes a non-empty layers selection; copies pass through a byte form and are pasted at
		// a position taken from the last selected item.
		GlobalLog.log("duplicateLayers command needs edit batching, or undo will fail", null);
		IMXMLModel model = UIModel.getInstance().getCurrentMXMLModel().getBaseModel();
		List<? extends IInstance> selection =
				WorkspaceManager.getSelectionManager(model).getSelectionForLayersPanel();
		IDesignItem beforeItem = (IDesignItem) selection.get(selection.size() - 1);
		IDesignModel.IModelPosition insertionPosition =
				beforeItem.getPosition(1);
		Object bytes = model.copyToBytes(selection);
		List<IDesignItem> pastedLayers = model.pasteFromBytes(insertionPosition, bytes).toList();
		// Each pasted layer or component instance gets a generated name stored in the userLabel
		// private attribute; other pasted items keep their labels.
		for (int i = 0; i < pastedLayers.size(); i++)
		{
			IDesignItem item = pastedLayers.get(i);
			if (item instanceof IDesignLayer || item instanceof IComponentInstance)
			{
				((IInstance) item).setPrivateAttribute("http://ns.adobe.com/fxg/2008/dt", "userLabel",
						generateLocallyUniqueLayerName(item, model));
			}
		}
	}

	@Command
	@RemoteFunction ("item,locked")
	public void setLocked(IBaseMXMLItem item, Boolean locked)
			throws ModelEditException
	{
		assert item.getModel() == UIModel.getInstance().getCurrentBaseModel();
		// Stamped before the instance check, so non-instances update the time without changing
		// anything.
		lastCalledTime = System.currentTimeMillis();
		if (item instanceof IInstance)
		{
			((IInstance) item).setLock(locked);
		}
	}

	@Synchronous
	@RemoteFunction("item")
	public boolean isLocked(IBaseMXMLItem item)
	{
		// Null items, items of another model and non-instances all report unlocked.
		boolean isLocked = false;
		if (item != null && item.getModel() == UIModel.getInstance().getCurrentBaseModel() &&
			(item instanceof IInstance))
		{
			isLocked = ((IInstance)item).getLock();
		}
		return isLocked;
	}
	
	@Synchronous
	@RemoteFunction("item")
	public boolean isAncesterLocked(IBaseMXMLItem item)
	{
		// Same guards as isLocked, but reports whether an ancestor of the instance is locked.
		boolean isLocked = false;
		if (item != null && item.getModel() == UIModel.getInstance().getCurrentBaseModel() &&
			(item instanceof IInstance))
		{
			isLocked = ((IInstance)item).isAncestorLocked();
		}
		return isLocked;
	}

	@Synchronous
	@RemoteFunction("baseItem,model")
	public boolean isAncestorVisible(IBaseMXMLItem baseItem, IStatefulMXMLModel model)
	{
		// A null item, or one with no stateful counterpart in the given model's viewed state,
		// counts as visible.
		if (baseItem != null)
		{
			IStatefulMXMLItem statefulItem = model.getStatefulItem(baseItem);
			if (statefulItem != null)
			{
				// Walks from the item's parent up to the root and stops at the first instance
				// whose eyeball is off; the item's own eyeball is never checked.
				while (statefulItem.getParent() != null)
				{
					statefulItem = (IStatefulMXMLItem)statefulItem.getParent();
					if ((statefulItem instanceof IInstance) &&
						(! DesignVisibility.getEyeball((IInstance)statefulItem)))
					{
						return false;
					}
				}
				return true;
			}
		}
		return true;
	}
	
	@Synchronous
	@RemoteFunction("item")
	public List<String>getIncludedStates(IBaseMXMLItem item)
	{
		// Copies the item's extant states into a fresh list; a null item yields an empty list.
		List<String> stateList = new ArrayList<String>();
		if (item != null)
		{
			Set<String> states = item.getExtantStates();
			for (String state : states)
			{
				stateList.add(state);
			}
			return stateList;
		}
		return stateList;
	}

	@Command
	@RemoteFunction("baseItems")
	@ListItemsAreSharedObjects
	public void pullIntoCurrentState(List<IBaseMXMLItem>baseItems)
			throws ModelEditException
	{
		final String viewedState = UIModel.getInstance().getCurrentStatefulRoot().getViewedState();
		// The wrapper is begun over the given items so geometry and UI updates for the edit are
		// batched, and it is ended with group normalization even if sharing throws.
		final DocumentEditWrapper documentEditWrapper =
				DocumentEditWrapper.beginForBaseItems(UIModel.getInstance().getCurrentMXMLModel(),
						baseItems,
						GeometryBatch.States.currentFast,
						"pullIntoCurrentState",
						DocumentEditWrapper.UIUpdates.normal);
		try
		{
			// Each item is shared into the viewed state only, leaving its other states as they
			// were.
			StateSharingUtils.shareToStates(baseItems,
					viewedState,
					Collections.singleton(viewedState));
		}
		finally
		{
			documentEditWrapper.end(GeometryBatch.NormalizeGroups.yes);
		}
	}

	@Command
	@RemoteFunction ("item,name")
	public void setNameProperty(IBaseMXMLItem item, String name)
			throws ModelEditException
	{
		if (item != null)
		{
			assert item.getModel() == UIModel.getInstance().getCurrentBaseModel();
			// Component instances are checked first and store the name in the userLabel private
			// attribute; design layers store it as the layer name; other items are left unchanged.
			if (item instanceof IComponentInstance) {
				((IComponentInstance)item).setPrivateAttribute("http://ns.adobe.com/fxg/2008/dt", "userLabel", name);
			} else if (item instanceof IDesignLayer) {
				((IDesignLayer)item).setLayerName(name);
			}
		}
	}

	@RemoteFunction
	@Synchronous
	public boolean isManaged(IMXMLItem item)
	{
		// Null reports unmanaged; otherwise any ancestor with a managed layout makes the item
		// managed.
		if (item == null)
		{
			return false;
		}
		return FCConstraintChecker.hasManagedLayoutAncestor(item);
	}

	@RemoteFunction
	@Synchronous
	public boolean hasManagedLayoutInAnyState(IMXMLItem item)
	{
		// A stateful item is first mapped to its base item, so the layout check runs on the base
		// model rather than a single state.
		if (item instanceof IStatefulMXMLItem)
		{
			item = ((IStatefulMXMLModel)item.getModel()).getBaseItem(item);
		}
		if (item instanceof IComponentInstance)
		{
			return FCConstraintChecker.hasManagedLayout((IComponentInstance)item);
		}
		return false;
	}

	@RemoteFunction
	@Synchronous
	public boolean isVisibilityBound(IMXMLItem item)
	{
		// Precondition: the item is an instance, since it is cast without a check.
		assert (item instanceof IInstance);
		return DesignVisibility.Utils.isVisiblePropertyBound((IInstance)item);
	}

	/**
	 * Recursive check: a non-layer item answers from its extant states, while a layer is in the
	 * state when any instance child, however deeply nested, is; a layer holding a layer that holds
	 * a shape present in state A answers true for A, and an empty layer answers false.
	 */
	private boolean childrenInState(IBaseMXMLItem item, String stateName)
	{
		if ((!(item instanceof IDesignLayer)) && item.getExtantStates().contains(stateName))
		{
			return true;
		}
		else if (item instanceof IDesignLayer)
		{
			for (IMXMLItem i : (List<IMXMLItem>)item.getChildren())
			{
				if ((i instanceof IInstance) && (childrenInState((MXMLItem)i,stateName))) 
				{
					return true;
				}
			}
		}
		return false;
	}

	public IDesignLayer createDesignLayerTag(IDesignModel.IModelPosition p, IMXMLModel model)
			throws ModelEditException
	{
		// The design layer tag name comes from the model's core language, and a new instance with
		// that name is created at position p.
		XMLName xmlName = ((IMXML4Language)model.getNamespaceHelper().getCoreLanguage()).resolveDesignLayer();
		IInstance ii = p.newInstance(xmlName.getName());
		return (IDesignLayer) ii;
	}

	@Synchronous
	@RemoteFunction ("item,stateName")
	public Boolean isInCurrentState(IBaseMXMLItem item, String stateName)
	{
		// Items of another model or null answer false; layers take their state from their
		// children, and other items from their own extant states.
		if (item != null && item.getModel() == UIModel.getInstance().getCurrentBaseModel())
		{
			if (item instanceof DesignLayer) {
				return childrenInState(item,stateName);
			}
			List<String> includedStates = getIncludedStates(item);
			if (includedStates.contains(stateName))
			{
				return true;
			}
		}
		return false;
	}

	
	private String generateLocallyUniqueLayerName(IDesignItem designItem, IMXMLModel model)
	{
		HashSet<String> currentLayerNames = new HashSet<String>();
		IMXMLItem current = model.getRoot();

		int highest = 0;
		// Scans the whole tree from the root for the highest number following the new-layer prefix
		// and adds one: layers named with the prefix plus 2 and 7 give 8, which NameUtils combines
		// with the prefix.
		highest = getHighestLayerNum(current, highest) + 1;
	
		return NameUtils.generateName(ThermoMessages.getString("LayersCommands.newLayerPrefix"), currentLayerNames, highest);
	}
	
	/**
	 * Depth-first over every item, not just layers, so nested layers are counted; curNum carries
	 * the running maximum down and back up.
	 */
	private int getHighestLayerNum(IMXMLItem item, int curNum)
	{
		int local = curNum;
		if (item instanceof IDesignLayer)
		{
			String name = ((IDesignLayer)item).getLayerName();
			if (name.startsWith(ThermoMessages.getString("LayersCommands.newLayerPrefix")))
			{
				String numText = name.substring(ThermoMessages.getString("LayersCommands.newLayerPrefix").length());
				int tempNum = local;
				try
				{
					// The suffix must parse as a whole integer; a suffix such as a space or text
					// throws, is caught and leaves the maximum unchanged, and negative numbers
					// never win the Math.max.
					tempNum = Integer.parseInt(numText);
					local = Math.max(local, tempNum);
				}
				catch (Exception e)
				{
					
				}
			}
		}
		if (item.getChildren().size() > 0)
		{
			Iterator iterator = item.getChildren().iterator();
			while (iterator.hasNext()) {
				 IMXMLItem current = (IMXMLItem)iterator.next();
				{
					local = getHighestLayerNum(current, local);
				}
			}

			return local;
		}
		
		return local;
		
	}


	@RemoteFunction("item,isOpen")
	public void setLayerOpen(IBaseMXMLItem item, Boolean isOpen)
			throws ModelEditException
	{
		// Once disabled, every call is ignored; otherwise only instances are touched, and setOpen
		// runs only when the open state actually changes.
		if (disableSettingLayerOpenMetadata == false)
		{
			boolean didUndoTransaction = false;
			try
			{
				if (item instanceof IInstance) {
					IInstance itemInstance = (IInstance)item;
					boolean wasOpen = itemInstance.isOpen();
					if (wasOpen != isOpen.booleanValue())
					{		
						itemInstance.setOpen(isOpen);
					}
				}
			}
			finally {
				if (didUndoTransaction)
				{
					ThermoUndoSystem.getInstance().endSupplementalUndoTransaction();
				}
			}
		}
	}

	/**
	 * One-way switch: disableSettingLayerOpenMetadata sets it and nothing in this class resets it,
	 * so setLayerOpen stays inert afterwards.
	 */
	private boolean disableSettingLayerOpenMetadata = false;
	@Command
	@RemoteFunction
	public void disableSettingLayerOpenMetadata()
	{
		this.disableSettingLayerOpenMetadata = true;
	}
}
