/*
 * ProjectFixer is a lazily created singleton that watches MXML models for ID and property changes
 * and repairs references to them across the current project's MXML files. Each design-stack frame,
 * and each model passed to addModelToMonitor, gets a PropertyChangeListener. It buffers ID and
 * property events until the model reports a change, keeps only deletions whose value is really
 * gone, and schedules an asynchronous edit. That edit runs fixupPropertyChanges and then
 * handleChanges, which picks the files and fixers to use, gathers MXMLFix objects through
 * ModelFixFindingVisitor and each fixer's model-level pass, and applies them inside a supplemental
 * undo transaction. The class also asks the user to confirm deletions and reparents, and hooks
 * saving and popping of edit-in-place frames.
 */
package com.adobe.thermo.modelmanipulation;

import com.adobe.flexbuilder.codemodel.common.CMFactory;
import com.adobe.flexbuilder.codemodel.definitions.IClass;
import com.adobe.flexbuilder.codemodel.definitions.IDefinitionLink;
import com.adobe.flexbuilder.codemodel.definitions.IFunction;
import com.adobe.flexbuilder.codemodel.definitions.IVariable;
import com.adobe.flexbuilder.codemodel.tree.IASNode;
import com.adobe.flexbuilder.designmodel.DesignModelEvent;
import com.adobe.flexbuilder.designmodel.IDesignItem;
import com.adobe.flexbuilder.designmodel.IDesignModel;
import com.adobe.flexbuilder.designmodel.IDesignModelListener;
import com.adobe.flexbuilder.designmodel.IDesignModelPrivate;
import com.adobe.flexbuilder.designmodel.IThermoOperationHistory;
import com.adobe.flexbuilder.designmodel.ModelEditException;
import com.adobe.flexbuilder.mxmlmodel.IBaseMXMLItem;
import com.adobe.flexbuilder.mxmlmodel.IBaseMXMLModel;
import com.adobe.flexbuilder.mxmlmodel.IComponentInstance;
import com.adobe.flexbuilder.mxmlmodel.IIdListener;
import com.adobe.flexbuilder.mxmlmodel.IInstanceHolder;
import com.adobe.flexbuilder.mxmlmodel.IMXMLItem;
import com.adobe.flexbuilder.mxmlmodel.IMXMLModel;
import com.adobe.flexbuilder.mxmlmodel.IMXMLProperty;
import com.adobe.flexbuilder.mxmlmodel.IMXMLPropertyEventInfo;
import com.adobe.flexbuilder.mxmlmodel.IState;
import com.adobe.flexbuilder.mxmlmodel.ModelUtils;
import com.adobe.flexbuilder.mxmlmodel.states.IStatefulMXMLModel;
import com.adobe.flexbuilder.mxmlmodel.states.StatefulMXMLModelFactory;
import com.adobe.flexbuilder.project.actionscript.IActionScriptProject;
import com.adobe.flexbuilder.util.CollectionsUtil;
import com.adobe.flexbuilder.util.ProjectUtil;
import com.adobe.flexbuilder.util.logging.GlobalLog;
import com.adobe.flexide.designitems.surface.DesignSurface;
import com.adobe.flexide.editorcore.EditorCore;
import com.adobe.flexide.fcproject.InteractionUtils;
import com.adobe.thermo.Activator;
import com.adobe.thermo.ThermoMessages;
import com.adobe.thermo.artboard.ArtBoardPart;
import com.adobe.thermo.batching.EditBatchingManager;
import com.adobe.thermo.core.flashviews.FlexAlert;
import com.adobe.thermo.core.importrepair.ImportRepairToken;
import com.adobe.thermo.core.workspace.IDesignStackFrame;
import com.adobe.thermo.core.workspace.IDesignStackListener;
import com.adobe.thermo.core.workspace.WorkspaceManager;
import com.adobe.thermo.createcomponent.CreateComponentCommands;
import com.adobe.thermo.createcomponent.IPartSpecificHelper;
import com.adobe.thermo.datacollections.DataCollectionsFixer;
import com.adobe.thermo.datacollections.DataCollectionsManager;
import com.adobe.thermo.interactions.InteractionsFixer;
import com.adobe.thermo.interactions.InteractionsManager;
import com.adobe.thermo.interactions.InteractionsModel;
import com.adobe.thermo.modelmanipulation.editconflictmanager.StructuralEditApprover;
import com.adobe.thermo.modelmanipulation.editconflictmanager.UnaprovedOperationDetector;
import com.adobe.thermo.models.UIModel;
import com.adobe.thermo.preferences.DSMASettingPrefs;
import com.adobe.thermo.preferences.LocaleSettingsManager;
import com.adobe.thermo.propertiespanel.CurrentStatePropertyFixer;
import com.adobe.thermo.states.DataBindingVisitor;
import com.adobe.thermo.timeline.EffectModelFixer;
import com.adobe.thermo.undo.ThermoUndoSystem;
import com.adobe.thermo.wiring.ScrollWiringCommands;
import com.adobe.thermo.wiring.ScrollWiringFixer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.text.edits.MultiTextEdit;
import org.eclipse.text.edits.TextEdit;

/**
 * Fixes project-wide references to IDs and properties when they get changed
 * Includes fixers for Interactions and Data Collections
 */
public class ProjectFixer {
	
	/**
	 * Label for the supplemental undo transactions opened in handleChanges and
	 * fixupPropertyChanges.
	 */
	private static final String NAME = "Project Fixing";
	
	/**
	 * Creates a change object for a state rename
	 * @param mxiFile the file that owns the state (the base file for reference files)
	 * @param oldName the old state name
	 * @param newName the new state name, or null if the state has been deleted
	 */
	public static StateChange getStateChange(IBaseMXMLModel mxiFile, String oldName, String newName) {
		return new StateChange(mxiFile, oldName, newName);
	}
	
	/**
	 * Creates a change object for a MXML Object ID change
	 * @param mxiFile the file that owns the object (the base file for reference files)
	 * @param oldName the old name
	 * @param newName the new name, or null if the object has been deleted
	 */
	public static ObjectIdChange getObjectIdChange(IBaseMXMLModel mxiFile, String oldName, String newName) {
		return new ObjectIdChange(mxiFile, oldName, newName);
	}
	
	/**
	 * Creates a change object for some property change with a specific object
	 * @param mxiFile the file that owns the object (the base file for reference files)
	 * @param property the name of the property
	 * @param oldValue the old value
	 * @param newValue the new value, or null if the value has been deleted
	 */
	public static ObjectPropertyChange getObjectPropertyChange(IBaseMXMLModel mxiFile, String property, String oldValue, String newValue) {
		return new ObjectPropertyChange(mxiFile, property, oldValue, newValue);
	}
	
	/**
	 * Wraps the pasted base items so that fixers can pick them up as specific objects to fix.
	 */
	public static ObjectPastedChange getObjectsPastedChange(IBaseMXMLModel model, List<IBaseMXMLItem> pastedItems) {
		return new ObjectPastedChange(model, pastedItems);
	}
	
	/**
	 * Same as the paste change, but reported when items were moved rather than pasted from the
	 * clipboard.
	 */
	public static ObjectReparentedChange getObjectsReparentedChange(IBaseMXMLModel model, List<IBaseMXMLItem> reparetedItems) {
		return new ObjectReparentedChange(model, reparetedItems);
	}
	
	/**
	 * The first call runs the constructor, which registers listeners with WorkspaceManager, so
	 * WorkspaceManager has to be usable by then.
	 */
	public static ProjectFixer getInstance() {
		if (_instance == null)
			_instance = new ProjectFixer();
		return _instance;
	}
	
	/**
	 * Forces construction early, so that the design-stack listener exists before any frame is
	 * pushed; frames pushed earlier would get no PropertyChangeListener.
	 */
	public static void initialize() {
		getInstance(); // just create the instance
	}
	
	/**
	 * The order matters: fixers must be added before buildManagedPropertyList reads their managed
	 * properties, and that set must be filled before any listener is made, because each
	 * PropertyChangeListener builds one index per property in it.
	 */
	private ProjectFixer() {
		_fixers = new ArrayList<IMXMLFixer>();
		_managedProperties = new HashSet<String>();
		_additionalListeners = new HashMap<IBaseMXMLModel, PropertyChangeListener>();
		
		// This list order is the order in which fixers are asked for fixes, so it sets the order
		// of fixes inside each file.
		addFixer(new CurrentStatePropertyFixer());
		addFixer(new EffectModelFixer());
		addFixer(new InteractionsFixer());
		addFixer(DataCollectionsFixer.getInstance());
		addFixer(new ScrollWiringFixer());
		
		buildManagedPropertyList();
		addPreSaveProcessor();
		listenForPropertyChanges();
	}
	
	/** Represents a change to a state name */
	public static class StateChange extends ProjectChange
	{
		/**
		 * Private, so instances come only from getStateChange.
		 */
		private StateChange(IBaseMXMLModel mxiFile, String oldName, String newName) {
			super(mxiFile);
			this.oldValue = oldName;
			this.newValue = newName;
		}
		
		/**
		 * A null newValue marks a deleted state, as toString shows.
		 */
		public final String oldValue;
		public final String newValue;
		
		@Override
		public String toString() {
			if (newValue != null)
				return this.model + ": state renamed: " + oldValue + " -> " + newValue;
			else
				return this.model + ": state deleted: " + oldValue;
		}
	}
	
	/** Represents a change to a MXML Object ID */
	public static class ObjectIdChange extends ProjectChange
	{
		/**
		 * Private, so instances come only from getObjectIdChange or code in this class.
		 */
		private ObjectIdChange(IBaseMXMLModel mxiFile, String oldName, String newName) {
			super(mxiFile);
			this.oldValue = oldName;
			this.newValue = newName;
		}
		
		/**
		 * A null newValue marks a deleted ID; processPropEvents and
		 * confirmDeletionAndReparentBoolean create such deletions.
		 */
		public final String oldValue;
		public final String newValue;
		
		@Override
		public String toString() {
			if (newValue != null)
				return this.model + ": object ID changed: " + oldValue + " -> " + newValue;
			else
				return this.model + ": object ID deleted: " + oldValue;
		}
	}
	
	/** Represents a change to an object property */
	public static class ObjectPropertyChange extends ProjectChange
	{
		/**
		 * Private; instances come from getObjectPropertyChange or from the
		 * FunctionReferenceRemoval subclass.
		 */
		private ObjectPropertyChange(IBaseMXMLModel mxiFile, String property, String oldValue, String newValue) {
			super(mxiFile);
			this.property = property;
			this.oldValue = oldValue;
			this.newValue = newValue;
		}
		
		public final String property;
		public final String oldValue;
		public final String newValue;
		
		@Override
		public String toString() {
			if (newValue != null)
				return this.model + ": object '" + property + "' changed: " + oldValue + " -> " + newValue;
			else
				return this.model + ": object '" + property + "' deleted: " + oldValue;
		}
	}
	
	/**
	 * A property deletion whose removed value sat inside a function of the model's script;
	 * newValue is always null. It is created only in processPropEvents, when valueRemoved found a
	 * function at the property's offset.
	 */
	public static class FunctionReferenceRemoval extends ObjectPropertyChange
	{
		private FunctionReferenceRemoval(IBaseMXMLModel model, String property, String oldVal, IDefinitionLink oldRef)
		{
			super(model, property, oldVal, null);
			this.function = oldRef;
		}
		
		public final IDefinitionLink function;
	}
	
	/**
	 * Base for changes that name the exact items involved; the list is stored as passed in.
	 */
	public abstract static class SpecificObjectChange extends ProjectChange {
		protected SpecificObjectChange(IBaseMXMLModel mxiFile, List<IBaseMXMLItem> affectedItems)
		{
			super(mxiFile);
			this.affectedItems = affectedItems;
		}
		
		/** the objects affected by this change */
		public final List<IBaseMXMLItem> affectedItems;
	}
	
	public static class ObjectPastedChange extends SpecificObjectChange {

		private ObjectPastedChange(IBaseMXMLModel mxiFile, List<IBaseMXMLItem> pastedItems) {
			super(mxiFile, pastedItems);
		}
	}
	
	public static class ObjectReparentedChange extends SpecificObjectChange {
		private ObjectReparentedChange(IBaseMXMLModel mxiFile, List<IBaseMXMLItem> reparentedItems)
		{
			super(mxiFile, reparentedItems);
		}
	}
	
	/**
	 * Its constructor is private, so only the classes nested in ProjectFixer can extend it.
	 */
	public abstract static class ProjectChange {
		private ProjectChange(IBaseMXMLModel mxiFile)
		{
			model = mxiFile;
		}
		
		public final IBaseMXMLModel model;
		private String modelClassName;
		
		/**
		 * Computed on first use under the code-model lock and then cached; if the model has no
		 * code-model class the result stays null, and the lookup runs again on the next call.
		 */
		public String getModelClassName()
		{
			if (modelClassName == null)
			{
				synchronized (CMFactory.getLockObject())
				{
					IClass cmClass = model.getCodeModelClass(false);
					if (cmClass != null)
						modelClassName = cmClass.getQualifiedName();
				}
			}
			return modelClassName;
		}
	}
	
	/**
	 * Convenience path for one change; it takes the same route as handleChanges.
	 */
	public void handleChange(ProjectChange change) {
		handleChanges(CollectionsUtil.singletonList(change));
	}
	
	/**
	 * Runs only when beginSupplementalUndoTransaction returns true; otherwise the changes are
	 * dropped without fixing. Any Throwable, assertion errors included, is logged and not
	 * rethrown, so fixes already applied to earlier files stay in place.
	 */
	public void handleChanges(Collection<? extends ProjectChange> changes) {
		if (changes.size() == 0)
			return; // short circuit
		
		if (doLog)
			log("Got changes: " + changes);
		
		if (ThermoUndoSystem.getInstance().beginSupplementalUndoTransaction(NAME)) {
		try {
			ModelFixFindingVisitor visitor = new ModelFixFindingVisitor(changes);
			// Files come in insertion order, with the main application last.
			Map<IFile, Collection<? extends IMXMLFixer>> filesToCheck = getFilesToCheck(changes);
			
			for (Map.Entry<IFile, Collection<? extends IMXMLFixer>> entry : filesToCheck.entrySet()) {
				IFile file = entry.getKey();
				// Files that have no base model in the workspace are skipped.
				IBaseMXMLModel model = getModelToFix(file);
				if (model == null)
					continue; // TODO: need to do something smarter here
				
				Collection<? extends MXMLFix> fixes = getFixesForModel(model, visitor, entry.getValue());
				if (doLog)
					log("    Applying fixes: " + fixes);
				// With assertions on, checks that every item a fix will remove still belongs to
				// its design model before anything is edited.
				for (MXMLFix f : fixes) {
					IDesignItem item = f.itemToRemove();
					assert (null == item) || (item.getDesignModel().contains(item));
				}
				
				performFixesForModel(fixes, model);
			}
		}
		catch (Throwable e) { // catch and log
			Activator.log("Error while fixing up project. Project is now in an indeterminate state!", e);
		}
		finally {
			ThermoUndoSystem.getInstance().endSupplementalUndoTransaction(); 
		}}
	}
	
	/**
	 * Used for models that are not on the design stack; the listener registers itself with the
	 * model in its constructor, and a model must not be added twice.
	 */
	public void addModelToMonitor(IBaseMXMLModel model)
	{
		assert !_additionalListeners.containsKey(model);
		_additionalListeners.put(model, new PropertyChangeListener(model, _managedProperties));
	}
	
	/**
	 * Syncs the text, then runs any scheduled fixup right away so it is not lost when the listener
	 * detaches. The runnable's performed flag stops a second run if the batch manager later runs
	 * it too.
	 */
	public void removeModelToMonitor(IBaseMXMLModel model)
	{
		assert _additionalListeners.containsKey(model);
		model.getTextProvider().syncToSource();
		_additionalListeners.get(model).doDeferredChangesNow();
		_additionalListeners.remove(model).dispose();
	}
	
	/**
	 * Gets a list of fixes for the given changes. Exposed for what-if dialogs (such as the 'delete state' dialog)
	 */
	public List<MXMLFix> getFixesForChanges(Collection<? extends ProjectChange> changes) throws CoreException {
		List<MXMLFix> fixes = new ArrayList<MXMLFix>();
			ModelFixFindingVisitor visitor = new ModelFixFindingVisitor(changes);
			Map<IFile, Collection<? extends IMXMLFixer>> filesToCheck = getFilesToCheck(changes);
			for (Map.Entry<IFile, Collection<? extends IMXMLFixer>> entry : filesToCheck.entrySet()) {
				IBaseMXMLModel model = getModelToFix(entry.getKey());
				if (model == null) {
					continue; // TODO: need to do something smarter here
				}
				fixes.addAll(getFixesForModel(model, visitor, entry.getValue()));
			}
		
		return fixes;
	}
	
	/**
	 * Keys into the map token that beforeReparentBetweenModels returns and
	 * afterReparentBetweenModels reads.
	 */
	private static final String KEY_BINDINGS_TOKEN = "bindingsToken";
	
	private static final String KEY_UNASSIGN_PARTS_TOKEN = "unassignPartsToken"; 
	
	/**
	 * Records part assignments and binding info while the items still sit in their old model. The
	 * returned map is an opaque token that must be passed back unchanged to
	 * afterReparentBetweenModels.
	 */
	public Object beforeReparentBetweenModels(List<? extends IMXMLItem> pastedItems, boolean clipboard) {
		Map<String, Object> ret = new HashMap<String, Object>();
		
		ret.put(KEY_UNASSIGN_PARTS_TOKEN, CreateComponentCommands.getInstance().unassignPartsLater(pastedItems));
		
		// save off the binding info now
		ret.put(KEY_BINDINGS_TOKEN, DataCollectionsManager.getInstance().serializeBindingInfoForCopy(pastedItems));

		return ret;
	}
	
	/**
	 * The unchecked cast expects the map built by beforeReparentBetweenModels; any other token
	 * fails at the first get.
	 */
	public List<? extends IMXMLItem> afterReparentBetweenModels(List<? extends IMXMLItem> pastedItems, Object token, boolean clipboard) throws ModelEditException {
		Map<String, Object> tokenAsType = (Map<String, Object>) token;
		
		// id cleaning needs to happen first
		removeProblematicComponentIds(pastedItems);
		
		// do this after deleting IDs, but before deleting bindings
		try
		{
			// unassignPartsNow may return a different list, so later steps work on its result.
			pastedItems = CreateComponentCommands.getInstance().unassignPartsNow(
					pastedItems, tokenAsType.get(KEY_UNASSIGN_PARTS_TOKEN), EnumSet.noneOf(IPartSpecificHelper.UnassignFlag.class));
		}
		catch (CreateComponentCommands.CreateComponentException e)
		{
			GlobalLog.logFatal("Error while doing create component post paste fixup", e);
		}
		
		// clearBindingsAfterPaste may also replace the list; the final list is the one returned to
		// the caller.
		pastedItems = DataCollectionsManager.getInstance().clearBindingsAfterPaste(pastedItems, tokenAsType.get(KEY_BINDINGS_TOKEN));

		// dispatch paste events through the system
		if (pastedItems.size() > 0) {
			IMXMLModel sModel = pastedItems.get(0).getModel(); // get the first of the bunch in case this is a reparent operation across a root
			assert sModel instanceof IStatefulMXMLModel; // must be in edit-in-place mode
			// Changes are reported against the base model, with the base counterparts of the
			// pasted items.
			IBaseMXMLModel bModel = ((IStatefulMXMLModel)sModel).getBaseModel();
			List<IBaseMXMLItem> baseItems = ModelUtils.getBaseItems(pastedItems);
			// The clipboard flag alone decides whether fixers see a paste or a reparent.
			if (clipboard)
				handleChange(getObjectsPastedChange(bModel, baseItems));
			else
				handleChange(getObjectsReparentedChange(bModel, baseItems));
		}
		
		return pastedItems;
	}
	
	/**
	 * Clears the ID of any pasted component whose base item's ID equals a skin-part name of the
	 * target's host component class. For example, if the host's parts include "thumb" and a pasted
	 * component has ID "thumb", its ID becomes null in all states. Nothing happens for an empty
	 * list or when the target has no host component class.
	 */
	public void removeProblematicComponentIds(List<? extends IMXMLItem> pastedItems) {
		// Strip parent ids if we're pasting parts
		// Resorting to string comparisons on the host component class
		
		if (pastedItems.isEmpty())
			return;
		IMXMLModel targetModel = pastedItems.get(0).getModel(); // first item is as good as any
		
		// A null host class means there are no reserved part names to check.
		String parentClass = ModelUtils.getHostComponentClass(targetModel);
		if (parentClass == null)
			return;
		IProject project = UIModel.getInstance().getCurrentProject();
		ModelUtils.SkinPartsInfo parts = ModelUtils.getSkinPartsForType(project, parentClass);
		Set<String> reservedIds = new HashSet<String>();
		for (ModelUtils.SkinPartInfo part : parts.parts)
			reservedIds.add(part.name);
		
		// if the target is stateful, hold on to the stateful model
		// so we can get base items inside the loop
		IStatefulMXMLModel sModel = null;
		if (targetModel instanceof IStatefulMXMLModel)
			sModel = (IStatefulMXMLModel)targetModel;
		
		for (IMXMLItem pasted : pastedItems) {
			assert pasted.getModel() == targetModel; // with this assumption, we can use the same statefulmodel for all items
			if (sModel != null)
				pasted = sModel.getBaseItem(pasted);
			
			String id = pasted.getID();
			// Items that are not component instances keep their ID even when it matches a part
			// name.
			if ((id != null) && reservedIds.contains(id) && (pasted instanceof IComponentInstance)) {
				IComponentInstance instance = (IComponentInstance)pasted;
				// A failure on one item is logged and the loop goes on with the rest.
				try {
					instance.setPropertyInAllStates("id", (String)null);
				} catch (ModelEditException e) {
					GlobalLog.logFatal("", e);
				}
			}
		}
	}
	
	/**
	 * Two gates: StructuralEditApprover must first return a token, then the user must agree. If
	 * the user declines, the token is disposed and null is returned, as it is when the approver
	 * refuses.
	 */
	public ImportRepairToken confirmDeletionAndReparent(IBaseMXMLModel bModel, List<? extends IMXMLItem> items, boolean delete)
	{
		ImportRepairToken ret = StructuralEditApprover.confirmDeletionAndReparent(bModel, items, delete);
		if (ret != null)
		{
			boolean ok = confirmDeletionAndReparentBoolean(bModel, items, delete);
			if (!ok)
			{
				ret.dispose();
				ret = null;
			}
		}
		return ret;
	}
	
	/**
	 * Returns true at once when the don't-show-again preference is set, which also skips the
	 * binding check. Otherwise it builds one reparent change per item, plus an ID-deletion change
	 * for every ID inside deleted items, and asks only if a resulting fix wants a prompt.
	 */
	private boolean confirmDeletionAndReparentBoolean(IBaseMXMLModel bModel, List<? extends IMXMLItem> items, boolean delete) {
		assert bModel != null;
		assert items != null;
		
		if (DSMASettingPrefs.getInstance().getDsmaSettingForKey("thermo.pref.dsma.projectFixer.objectDeletionWarning"))
			return true;
		
		assert !EditBatchingManager.getInstance().isInBatch();
		
		// fix up find all usages
		List<ProjectChange> changes = new ArrayList<ProjectChange>();
		final List<String> foundIds = new ArrayList<String>();
		// Collects each non-null ID the visit reaches, so nested IDs in a deleted subtree are
		// counted too.
		IDesignModel.IDesignModelVisitor idFindingVisitor = new IDesignModel.IDesignModelVisitor() {
			public void preVisit(IDesignItem item) {
				String id = ((IMXMLItem)item).getID();
				if (id != null)
					foundIds.add(id);
			}
			
			public void postVisit(IDesignItem item) {
			}
		};
		DataBindingVisitor bindingVisitor;
		// For a move, bindings that come from instances held by an IInstanceHolder among the items
		// are left out of the search; for a delete, any binding counts.
		if (!delete) {
			List<IMXMLItem> childrenToNotSearchForBindings = new ArrayList<IMXMLItem>();
			for (IMXMLItem copiedItem : items) {
				IBaseMXMLItem baseitem = StatefulMXMLModelFactory.getBaseItem(copiedItem);
				if (baseitem instanceof IInstanceHolder) {
					childrenToNotSearchForBindings.addAll(((IInstanceHolder)baseitem).getInstances());
				}
			}
			bindingVisitor = new DataBindingVisitor(new DataBindingVisitor.BindingsNotDescendedFrom(childrenToNotSearchForBindings));
		}
		else {
			bindingVisitor = new DataBindingVisitor(new DataBindingVisitor.AnyBinding());
		}
		for (IMXMLItem item : items) {
			IBaseMXMLItem baseitem = StatefulMXMLModelFactory.getBaseItem(item);
			if (delete)
				baseitem.visit(idFindingVisitor);
			bindingVisitor.visit(baseitem);
			
			changes.add(getObjectsReparentedChange(bModel, CollectionsUtil.<IBaseMXMLItem>singletonList(baseitem)));
		}
		
		// Each collected ID is reported as deleted (newValue null), so fixers look for references
		// to it.
		for (String id : foundIds)
			changes.add(getObjectIdChange(bModel, id, null));
		
		boolean showDialog = false;
		// If computing the fixes fails, the error is logged and no fixup dialog is shown, but the
		// binding check still runs.
		try {
			if (shouldPrompt(getFixesForChanges(changes)))
				showDialog = true;
		} catch (CoreException e) {
			GlobalLog.logFatal("Failed to compute fixes when deleting objects: " + items, e);
		}
		
		// The developer-code binding warning comes before the fixup dialog; declining it cancels
		// the whole edit.
		if (!bindingVisitor.confirmIssues(ThermoMessages.getString("EditConflictManager.dlgTitleDeveloperCode")))
			return false;
			
		if (showDialog) {
			FlexAlert.DontShowAgainResult result = new FlexAlert(
					ThermoMessages.getString("ProjectFixer.dlgFixupConfirmationTitle"),
					ThermoMessages.format("ProjectFixer.dlgFixupConfirmationMsg"),
							FlexAlert.DismisserSet.OK_CANCEL).showModalWithDontShowAgain();

			// The preference is stored only on OK; any other dismissal cancels.
			if (FlexAlert.DismisserId.OK == result.dismisserId)
				DSMASettingPrefs.getInstance().setDsmaSettingForKey("thermo.pref.dsma.projectFixer.objectDeletionWarning", result.dontShowAgainChecked);
			else
				return false; // we're done here
		}
		return true;
		
	}
	
	/**
	 * Gets called from the delete state UI flow
	 */
	public ImportRepairToken confirmDeletion(IBaseMXMLModel bmodel, IState state) throws Exception {
		ImportRepairToken token = StructuralEditApprover.isDeleteStateAllowed(bmodel, state.getStateName());
		if (token != null)
		{
			boolean ok = confirmDeletionBoolean(state);
			if (!ok)
			{
				token.dispose();
				token = null;
			}
		}
		return token;
	}
	
	/**
	 * Skips everything when the don't-show-again preference is set; otherwise it models the
	 * deletion as a StateChange with a null new name and shows the dialog only if a resulting fix
	 * asks for a prompt.
	 */
	private boolean confirmDeletionBoolean(IState state) throws Exception {
		assert !EditBatchingManager.getInstance().isInBatch();
		
		if (DSMASettingPrefs.getInstance().getDsmaSettingForKey("thermo.pref.dsma.projectFixer.stateDeletionWarning"))
			return true;
		
		List<MXMLFix> change = getFixesForChanges(
				Collections.singletonList(getStateChange(
						(IBaseMXMLModel)state.getModel(),
						state.getStateName(),
						null)));
		if (shouldPrompt(change))
		{
			FlexAlert.DontShowAgainResult result = new FlexAlert(
						ThermoMessages.getString("ProjectFixer.dlgStateFixupConfirmationTitle"),
						ThermoMessages.format("ProjectFixer.dlgStateFixupConfirmationMsg"),
							FlexAlert.DismisserSet.OK_CANCEL).showModalWithDontShowAgain();
			
			if (result.dismisserId == FlexAlert.DismisserId.OK) {
				DSMASettingPrefs.getInstance().setDsmaSettingForKey(
						"thermo.pref.dsma.projectFixer.stateDeletionWarning", result.dontShowAgainChecked);
			}
			else
				return false;
		} 
		return true;
	}
	
	/**
	 * The listener callbacks and save hooks return early while this is true, so undo and redo do
	 * not start new fixups.
	 */
	private static boolean isUndo() {
		return ThermoUndoSystem.getInstance().getThermoHistory().isInsideUndoRedo(IThermoOperationHistory.Flag.EDIT_AND_CONTEXT);
	}
	
	private static ProjectFixer _instance;
	
	/**
	 * Left out of getFilesToCheck when set; null leaves out nothing.
	 */
	public static IFile ignoreThisFile = null;
	
	private List<IMXMLFixer> _fixers;
	
	/**
	 * The union of the property names the fixers manage; every PropertyChangeListener builds an
	 * index for each of them.
	 */
	private Set<String> _managedProperties;
	
	private final boolean _enableProjectFixer = true;
	
	/**
	 * Listeners for models added through addModelToMonitor, kept apart from the listeners the
	 * design-stack callbacks create.
	 */
	private Map<IBaseMXMLModel, PropertyChangeListener> _additionalListeners;
	
	/** mxml object IDs known to be viewports */
	private static Set<String> viewports;
	
	static {
		viewports = new HashSet<String>();
		viewports.add("contentGroup");
		viewports.add("dataGroup");
	}
	
	private boolean doLog = false;
	
	/**
	 * One instance serves every file in a single handleChanges or getFixesForChanges call.
	 * getFixes resets its per-model state on each call, so it must not be used for two models at
	 * once.
	 */
	private static class ModelFixFindingVisitor implements IDesignModel.IDesignModelVisitor {
		public ModelFixFindingVisitor(Collection<? extends ProjectChange> changes) {
			_changes = changes;
		}
		
		/**
		 * Fixers that ask for a global walk see every item of the model; then each fixer gets its
		 * specific objects, and postProcessFixes gets all fixes gathered for that fixer. Fixers
		 * that gathered nothing are left out of the result.
		 */
		public List<MXMLFix> getFixes(IBaseMXMLModel model, Collection<? extends IMXMLFixer> fixers) {
			_fixers = fixers;
			_fixersToFixes = new HashMap<IMXMLFixer, List<MXMLFix>>();
			
			/** collect items and fixers */
			_globalFixers = new ArrayList<IMXMLFixer>();
			for (IMXMLFixer f : fixers) {
				if (f.mightMakeGlobalFixes(_changes, model))
					_globalFixers.add(f);
			}
			
			// The whole model is walked only when at least one fixer asked for it.
			if (!_globalFixers.isEmpty()) {
				model.visit(this);
			}
			
			List<MXMLFix> fixs = new ArrayList<MXMLFix>();
			
			for (IMXMLFixer fixer : _fixers) {
				
				// get specific fixes for this model/fixer
				Collection<? extends IBaseMXMLItem> objsToFix = fixer.getSpecificObjectsToFix(_changes, model);
				// Targeted fixes go into the same per-fixer list as the walk's fixes, so
				// postProcessFixes sees both.
				for (IBaseMXMLItem obj : objsToFix)
					addFixes(fixer, fixer.generateFixes(_changes, obj));
				
				// do more processing on the fixes found through global walking and targeted fixing
				if (_fixersToFixes.containsKey(fixer))
					fixs.addAll(fixer.postProcessFixes(_fixersToFixes.get(fixer), model));
			}
			
			return fixs;
		}
		
		/**
		 * Fixes are generated on the way out of an item, after its children, while preFix in
		 * preVisit runs on the way in; an ancestor's preFix therefore always precedes fixes for
		 * its descendants.
		 */
		public void postVisit(IDesignItem item) {
			for (IMXMLFixer fixer : _globalFixers)
				addFixes(fixer, fixer.generateFixes(_changes, (IBaseMXMLItem)item));
		}
		
		public void preVisit(IDesignItem item) {
			for (IMXMLFixer fixer : _globalFixers)
				fixer.preFix(_changes, (IBaseMXMLItem)item);
		}
		
		/**
		 * Creates the fixer's list on first use; even an empty collection registers the fixer, so
		 * postProcessFixes still runs for it.
		 */
		private void addFixes(IMXMLFixer fixer, Collection<? extends MXMLFix> fixes) {
			assert fixes != null;
			
			List<MXMLFix> destList;
			if (_fixersToFixes.containsKey(fixer))
				destList = _fixersToFixes.get(fixer);
			else {
				destList = new ArrayList<MXMLFix>();
				_fixersToFixes.put(fixer, destList);
			}
			
			destList.addAll(fixes);
		}
		
		private final Collection<? extends ProjectChange> _changes;
		private Map<IMXMLFixer, List<MXMLFix>> _fixersToFixes;
		private Collection<? extends IMXMLFixer> _fixers;
		private Collection<IMXMLFixer> _globalFixers;
	}
	
	/**
	 * Each pushed design frame gets a listener on its base model, keyed by frame, and is disposed
	 * when popped; popping a frame that was never recorded trips the assertion.
	 */
	private void listenForPropertyChanges() {
		WorkspaceManager.getInstance().getDesignStack().addListener(new IDesignStackListener() {
			public void framePushed(IDesignStackFrame frame) {
				propListeners.put(frame, new PropertyChangeListener(frame.getModel().getBaseModel(),
						_managedProperties));
			}
			
			public void framePopped(IDesignStackFrame frame) {
				PropertyChangeListener listener = propListeners.remove(frame);
				if (listener != null)
					listener.dispose();
				else
					assert false;
			}
			
			private Map<IDesignStackFrame, PropertyChangeListener> propListeners =
				new HashMap<IDesignStackFrame, PropertyChangeListener>();
		});
	}
	
	/** Stop paying attention to changes to object 'id' */
	private void forget(com.adobe.flexbuilder.mxmlmodel.IIdListener.IIdEventInfo event) {
		for (IMXMLFixer fixer : _fixers)
			fixer.forgetRemovedItem((IBaseMXMLModel)event.getItem().getModel(), event.getId());
	}
	
	/**
	 * Mutates the shared list: ID deletions whose old ID has since reappeared in the model, for
	 * example after pasting over an instance with the same ID, are dropped.
	 */
	private void fixupPropertyChanges(IBaseMXMLModel model, List<ProjectChange> changes) {
		// remove any changes that have nothingto do here
		Iterator<ProjectChange> iter = changes.iterator();
		while (iter.hasNext()) {
			ProjectChange change = iter.next();
			if ((change instanceof ObjectIdChange) && !model.findItemsByID(((ObjectIdChange)change).oldValue).isEmpty())
				iter.remove();
		}
		
		// With no active workbench window, no fixing happens at all.
		if (EditorCore.getDefault().getWorkbench().getActiveWorkbenchWindow() == null)
			return;
		
			ThermoUndoSystem.getInstance().beginSupplementalUndoTransaction(NAME);
			try {
				// The repair token's repair runs even when handleChanges throws; handleChanges
				// opens its own nested supplemental transaction inside this one.
				ImportRepairToken importRepairToken = new ImportRepairToken(false);
				try {
					handleChanges(changes);
				} finally {
					importRepairToken.repair();
				}
			} finally {
				ThermoUndoSystem.getInstance().endSupplementalUndoTransaction();
			}
	}
	
	/**
	 * Performs the model edits of the given fixes, then applies their text edits
	 */
	private void performFixesForModel(Collection<? extends MXMLFix> fixes, IMXMLModel model) throws CoreException, ModelEditException, BadLocationException {
		// Model edits go first, between beginEditBatch and endEditBatch, with the end call in a
		// finally block. Text edits from every fix are then gathered into one MultiTextEdit and
		// applied at once, and the model is resynced from the changed text.
		if (fixes.size() == 0)
			return;
		model.beginEditBatch();
		try {	// between begin and end edit batch, perform the model-based fixups
			for (MXMLFix fix : fixes) {
				boolean fixSuccess = fix.doMXMLModelEdits();
				assert fixSuccess;
			}
		} finally {
			model.endEditBatch();
		}
		// After the batch ends, the model must no longer be inside a notification batch.
		assert !((IDesignModelPrivate)model).inNotificationBatch();
		
		// Invoke text changes
		// The benefit of this over using the document-based API is that the edits now happen 
		// atomically in one edit, so we don't need to deal with getting our offsets from
		// a half-edited document.
		IDocument doc = model.getTextProvider().getDocument();
		MultiTextEdit edit = new MultiTextEdit();
		for (MXMLFix fix : fixes) {
			// The document is unchanged during this loop, so every fix computes its edit against
			// the same post-model-edit text; MultiTextEdit rejects child edits that overlap.
			TextEdit e = fix.getTextEdit(doc.get());
			if (e != null)
				edit.addChild(e);
		}
			
		edit.apply(doc);
		model.getTextProvider().syncToSource();
	}
	
	private void addFixer(IMXMLFixer fixer) {
		_fixers.add(fixer);
	}
	
	/**
	 * Fixers that return null add nothing, and duplicate names across fixers collapse in the set.
	 */
	private void buildManagedPropertyList() {
		for (IMXMLFixer fixer : _fixers) {
			String[] interestedProps = fixer.getManagedProperties();
			if (interestedProps == null)
				continue;
			for (String prop : interestedProps)
				_managedProperties.add(prop);
		}
	}
	
	/**
	 * Fixers that report fixesOtherFiles run on every file; the current file and each file owning
	 * a change get all fixers. With files A, Main and B, where Main is the main application, the
	 * order is A, B, Main. Without a current project the map is empty.
	 */
	private Map<IFile, Collection<? extends IMXMLFixer>> getFilesToCheck(Collection<? extends ProjectChange> changes) throws CoreException {
		Set<IMXMLFixer> allFilesFixers = new HashSet<IMXMLFixer>();
		for (IMXMLFixer fixer : _fixers)
			if (fixer.fixesOtherFiles(changes)) {
				allFilesFixers.add(fixer);
			}
		
		/** Note: this should be ordered such that layouts are processed first, then main app */
		Map<IFile, Collection<? extends IMXMLFixer>> result =
			new LinkedHashMap<IFile, Collection<? extends IMXMLFixer>>();
		
		IActionScriptProject curProj = UIModel.getInstance().getCurrentActionScriptProject();
		List<IFile> allFiles = new ArrayList<IFile>();
		if (curProj != null)
			allFiles.addAll(ProjectUtil.getMXMLFiles(curProj.getProject()));
		
		/** Special case: always check the main app last (unless it has been deleted) */
		IFile application = null;
		if (curProj != null)
		{
			for (IFile file : allFiles) {
				if (file.equals(curProj.getMainApplication())) {
					application = file;
					break;
				}
			}
		}
		
		// Removing and re-adding moves the main application to the end of the list.
		if (application != null) {
			allFiles.remove(application);
			allFiles.add(application);
		}
		
		for (IFile file : allFiles) {
			// Skip files we can't scope to.
			if (file.equals(ignoreThisFile))
				continue;
			
			// Files the current compatibility manager rejects are not checked.
			if (!WorkspaceManager.getInstance()
				.getCurrentPartialCompatibilityManager()
				.isCompatible(file))
				continue;
			
			Set<IMXMLFixer> fixersForFile = new HashSet<IMXMLFixer>();
			// The file open in the editor always gets every fixer.
			if (file.equals(UIModel.getInstance().getCurrentFile()))
				fixersForFile.addAll(_fixers);
			for (ProjectChange change : changes)
				if (file.equals(change.model.getTextProvider().getFile()))
					fixersForFile.addAll(_fixers);
			
			fixersForFile.addAll(allFilesFixers);
			// Every kept file gets an entry, even when its fixer set is empty.
			result.put(file, fixersForFile);
		}
		
		return result;
	}
	
	/**
	 * Returns null when the workspace has no base model for the file; callers then skip it.
	 */
	private IBaseMXMLModel getModelToFix(IFile file) {
		IBaseMXMLModel bModel = WorkspaceManager.getInstance().getBaseModelForProjectFile(file);
		return bModel;
	}
	
	/**
	 * Item-level fixes from the visitor come first, then model-level fixes that each fixer
	 * computes from the code-model class and the source text; the latter run under the code-model
	 * lock.
	 */
	private Collection<? extends MXMLFix> getFixesForModel(IBaseMXMLModel model,
			ModelFixFindingVisitor visitor,
			Collection<? extends IMXMLFixer> fixers)
	{
		List<MXMLFix> fixes = new ArrayList<MXMLFix>();
		fixes.addAll(visitor.getFixes(model, fixers));
		synchronized (CMFactory.getLockObject())
		{
			for (IMXMLFixer fixer : fixers)
			{
				fixes.addAll(fixer.generateFixes(visitor._changes, model, 
					model.getCodeModelClass(false), model.getTextProvider().getText()));
			}
		}
		return fixes;
	}
	
	/**
	 * Only acts for an edit-in-place target, and needs an art board for its bounds manager. The
	 * warning appears only when the manager reports a fixup, the call is not from a save, the
	 * preference is unset and dialogs are not suppressed.
	 */
	private void fixupGeometry(IComponentInstance eipTarget, IStatefulMXMLModel poppedComponent, boolean calledFromSave) throws ModelEditException {
		// if there's an edit-in-place target, need to do geometry fixup
		// based on any new or deleted objects
		if (eipTarget == null)
			return;
		
		DesignSurface.IRootBoundsManager abm = (ArtBoardPart.getCurrentInstance() != null) ?
			ArtBoardPart.getCurrentInstance().getAutoBoundsManager() : null;
		boolean showWarning = false;
		if (abm != null)
			showWarning = abm.fixupInstances(eipTarget);

		if (!calledFromSave && showWarning &&
				!DSMASettingPrefs.getInstance().getDsmaSettingForKey("thermo.pref.dsma.eip")
				&& !WorkspaceManager.getInstance().getSuppressDialogs()) {
			// The base link is localized before it is handed to the alert.
			final String goUrl = LocaleSettingsManager.localizeURL(COMPONENT_SIZE_GO_BASE_URL);
			
			FlexAlert.DontShowAgainResult result = new FlexAlert(
				ThermoMessages.getString("ProjectFixer.ComponentBoundsWarningTitle"),
					ThermoMessages.getString("ProjectFixer.InstanceFixupWarning"),
						FlexAlert.DismisserSet.OK,
						goUrl,
						ThermoMessages.getString("ProjectFixer.MoreSizingInfo")).showModalWithDontShowAgain();
			// The don't-show-again choice is stored only on OK.
			if (FlexAlert.DismisserId.OK == result.dismisserId)
				DSMASettingPrefs.getInstance().setDsmaSettingForKey(
					"thermo.pref.dsma.eip", result.dontShowAgainChecked);
		}
	}
	
	/**
	 * Tries to wire scrollbars in the popped component's base model, first to lists, then to
	 * scroll panels.
	 */
	private void fixupScrollWiring(IStatefulMXMLModel poppedComponent) throws ModelEditException {
		ScrollWiringCommands.getInstance().tryAttachAllScrollbarsToList(poppedComponent.getBaseModel());
		ScrollWiringCommands.getInstance().tryAttachAllScrollbarsToScrollPanel(poppedComponent.getBaseModel());
	}
	
	/**
	 * Uses the public interactions model when there is one, otherwise the private one.
	 */
	private void fixupCreationPolicies(IBaseMXMLModel model) throws ModelEditException {
		InteractionsModel iModel = InteractionsManager.getInstance().getModel(model);
		if (iModel == null)
			iModel = InteractionsManager.getInstance().getPrivateModel(model);
		
		iModel.setItemCreationPolicies();
	}
	
	/**
	 * Pairs an event with the function the removed value sat in; the link is set only for such
	 * removals.
	 */
	private static class PropertyEvent {
		final IMXMLPropertyEventInfo info;
		final IDefinitionLink funcRef; // only set when the removed value refers to a function
		
		private PropertyEvent(IMXMLPropertyEventInfo info) {
			this.info = info;
			this.funcRef = null;
		}
		
		private PropertyEvent(IMXMLPropertyEventInfo info, IDefinitionLink funcRef) {
			this.info = info;
			this.funcRef = funcRef;
		}
	}
	
	/**
	 * An inner class so it can reach the fixers, forget and fixupPropertyChanges. It listens for
	 * IDs, for model changes, and to one MXMLPropertyIndex per managed property, and buffers
	 * events until modelChanged.
	 */
	class PropertyChangeListener implements IIdListener, IMXMLPropertyListener, IDesignModelListener {
		private final IBaseMXMLModel model;
		/**
		 * processPropEvents looks up an index by the event's property, so each non-ID deletion it
		 * handles must come from a managed property.
		 */
		private final Map<String, MXMLPropertyIndex> propIndices = new HashMap<String, MXMLPropertyIndex>();
		private final List<PropertyEvent> propEventsSinceLastFixup = new ArrayList<PropertyEvent>();
		/**
		 * Built before a change so that offsets reflect the text before the edit; cleared in
		 * modelChanged.
		 */
		private PropertyOffsetCache offsetCache;
		/**
		 * The most recently scheduled fixup, or null once it has run.
		 */
		private Runnable deferredChanges;
		
		/**
		 * Registers itself with the model and the indices, so every instance must later be
		 * disposed.
		 */
		public PropertyChangeListener(IBaseMXMLModel model, Set<String> props) {
			this.model = model;
			model.addIdListener(this);
			
			for (String prop : props)
				addPropListener(prop);
			
			model.addModelListener(this);
		}
		
		/**
		 * Undoes every registration made in the constructor and disposes the indices.
		 */
		public void dispose() {
			model.removeIdListener(this);
			model.removeModelListener(this);
			
			for (MXMLPropertyIndex index : propIndices.values()) {
				index.removeListener(this);
				index.dispose();
			}
			
			propIndices.clear();
		}
		
		/**
		 * Queued, though processPropEvents acts only on DELETE events.
		 */
		public void idAdded(IIdEventInfo event) {
			// don't do anything for ID changes from undo
			if (isUndo())
				return;
			
			propEventsSinceLastFixup.add(new PropertyEvent(event));
		}
		
		/**
		 * Fixers hear about the removal at once, before model notifications are processed; the
		 * event is still queued for the deferred check.
		 */
		public void idAboutToBeRemoved(IIdEventInfo event) {
			if (isUndo())
				return;
			
			UnaprovedOperationDetector.idAboutToBeRemoved();
			
			// let the fixers handle the id removal before model notifications are processed
			for (IMXMLFixer fixer : _fixers)
				fixer.handleIdAboutToBeRemoved(event.getId(), (IBaseMXMLItem)event.getItem());
			
			propEventsSinceLastFixup.add(new PropertyEvent(event));
		}
		
		public void valueAdded(IMXMLPropertyEventInfo event) {
			if (isUndo())
				return;
			
			propEventsSinceLastFixup.add(new PropertyEvent(event));
		}
		
		/**
		 * For a component instance, finds the property's text offset (building the cache now if
		 * modelAboutToBeChanged did not) and the function around it. If one is found, the event
		 * carries its link and later becomes a FunctionReferenceRemoval.
		 */
		public void valueRemoved(IMXMLPropertyEventInfo event) {
			if (isUndo())
				return;
			
			// remember the function the removed value refers to, if any
			PropertyEvent toAdd = null;
			if (event.getItem() instanceof IComponentInstance)
			{
				IComponentInstance comp = (IComponentInstance)event.getItem();
				IMXMLProperty prop = comp.getProperty(event.getProperty());
				if (prop != null)
				{
					synchronized (CMFactory.getLockObject())
					{
						if (offsetCache == null)
							offsetCache = new PropertyOffsetCache((IBaseMXMLModel)prop.getModel());
						int offset = offsetCache.getOffset(prop);
						IFunction func = InteractionUtils.getFuncForOffset(prop.getModel(), offset);
						if (func != null)
							toAdd = new PropertyEvent(event, (IDefinitionLink)func.getAdapter(IDefinitionLink.class));
					}
				}
			}
			propEventsSinceLastFixup.add((toAdd == null) ? new PropertyEvent(event) : toAdd);
		}
		
		/**
		 * Uses the first item of the event to find the model; the cache is built at most once per
		 * change.
		 */
		public void modelAboutToBeChanged(DesignModelEvent unusedEvent) {
			if ((offsetCache == null) && !isUndo())
				offsetCache = new PropertyOffsetCache((IBaseMXMLModel)unusedEvent.getItems()[0].item.getDesignModel());
		}

		/**
		 * When the model is invalid, the buffered events stay queued until a later change finds it
		 * valid.
		 */
		public void modelChanged(DesignModelEvent unusedEvent) {
			offsetCache = null;
			if (model.isValid()) {
				processPropEvents(model, propEventsSinceLastFixup);
				propEventsSinceLastFixup.clear();
			}
		}
		
		/**
		 * One index per property, keyed by name and listened to by this object.
		 */
		private void addPropListener(String property) {
			MXMLPropertyIndex index = new MXMLPropertyIndex(model, property);
			propIndices.put(property, index);
			index.addListener(this);
		}
		
		/**
		 * Only deletions count, and only when the value is really gone: for an ID, no item still
		 * has it; for another property, its index holds no entry for the value. For example, if
		 * two items both have a managed property set to "s1", removing one leaves the entry in
		 * place and nothing happens; removing the second yields a deletion change.
		 */
		private void processPropEvents(IBaseMXMLModel model, List<PropertyEvent> events) {
			// don't do anything for ID changes from undo
			if (isUndo())
				return;
			
			final List<ProjectChange> changes = new ArrayList<ProjectChange>();
			final List<IIdEventInfo> realDeleteEvents = new ArrayList<IIdEventInfo>();
			for (PropertyEvent event : events) {
				// check if everything checks out - e.g. value removal on a node means that it's
				// actually been removed
				// For example, because a user pasted over an instance with a new instance
				// with hte same ID, we have to re-add all the references
				if (event.info.getType() == IMXMLPropertyEventInfo.Type.DELETE) {
					String prop = event.info.getProperty();
					String value = event.info.getValue();
					// if there are no more instances with this name, we probably deleted something,
					// and need to fix up references
					boolean actuallyRemoved;

					if ("id".equals(prop)) {
						actuallyRemoved = model.findItemsByID(value).isEmpty();
						if (actuallyRemoved) {
							changes.add(getObjectIdChange(model, value, null));
							realDeleteEvents.add((IIdEventInfo)event.info);
						}
						else {
							// The ID still exists elsewhere, so fixers forget the removed item at
							// once and no fixup is made.
							forget((IIdEventInfo)event.info);
						}
					}
					else {
						actuallyRemoved = propIndices.get(prop).get(value).isEmpty();
						if (actuallyRemoved) {
							if (event.funcRef == null) // no special processing
								changes.add(getObjectPropertyChange(model, prop, value, null));
							else
								changes.add(new FunctionReferenceRemoval(model, prop, value, event.funcRef));
						}
					}
				}
			}
			
			if (changes.size() > 0) {
				// The performed flag makes the fixup run at most once, whether the batch manager
				// or doDeferredChangesNow runs it.
				deferredChanges = new Runnable() {
					private boolean performed = false;
					
					public void run() {
						if (!performed) {
							// Fixers are told to forget the deleted IDs only after the fixups have
							// run.
							fixupPropertyChanges(model, changes);
							for (IIdEventInfo event : realDeleteEvents)
								forget(event);
							performed = true;
						}
						deferredChanges = null;
					}
				};
				
				// Runs later through the batch manager, not inside the current model notification.
				EditBatchingManager.getInstance().scheduleAsyncEdit(deferredChanges, "ProjectFixer");
			}
		}
		
		/**
		 * Should be called when removing this listner if there are pending events
		 */
		public void doDeferredChangesNow() {
			if (deferredChanges != null)
				deferredChanges.run();
		}
	}

	/**
	 * A null ID gives the qualified class name of the model itself; otherwise it gives the class
	 * of the component instance with that ID, or null when no such component exists. Runs under
	 * the code-model lock.
	 */
	public static String getQNameForMXMLID(String mxmlID, IMXMLModel curModel) {
		String targetName = null;
		synchronized (CMFactory.getLockObject()) {
			if (mxmlID == null) {
				IClass curClass = curModel.getCodeModelClass(false);
				targetName = curClass.getQualifiedName();
			} else {
				IMXMLItem targetItem = curModel.findItemByID(mxmlID);
				if (targetItem != null && targetItem instanceof IComponentInstance) {
					IComponentInstance targetComp = (IComponentInstance) targetItem;
					IClass targetClass = targetComp.getCodeModelClass();
					targetName = targetClass.getQualifiedName();
				}
			}
		}
		return targetName;
	}

	/**
	 * Depth-first search that returns the resolved type name of the first variable named mxmlID,
	 * in child order, or null. A variable with another name ends its branch without searching its
	 * children.
	 */
	public static String getQNameForMemberID(String mxmlID, IASNode node) {
		// pattern:<id>.dataProvider = List('non-metadata')
		if (node instanceof IVariable) {
			IVariable var = (IVariable) node;
			if (var.getName().equals(mxmlID)) {
				IClass varClass = var.resolveVariableType(null);
				return varClass.getQualifiedName();
			}
		} else if (node.getChildCount() > 0) {
			for (IASNode n : node.getChildren()) {
				String qname = getQNameForMemberID(mxmlID, n);
				if (qname != null)
					return qname;
			}
		} else
			return null;
		return null;
	}
	
	/**
	 * Never prompts while dialogs are suppressed; otherwise prompts if any fix asks for it, so an
	 * empty list gives false.
	 */
	private boolean shouldPrompt(List<MXMLFix> fixups) {
		if (WorkspaceManager.getInstance().getSuppressDialogs())
			return false;
		for (MXMLFix fix : fixups)
			if (fix.getPromptUserBeforeApplying())
				return true;
		return false;
	}
	
	/**
	 * Always returns true, so it can also be used inside an assert.
	 */
	private boolean log(String msg) {
		if (doLog)
			System.out.println("ProjectFixer: " + msg);
		return true;
	}
	
	/**
	 * Base link that is localized before it is shown in the component-bounds warning.
	 */
	private static final String COMPONENT_SIZE_GO_BASE_URL =
		"http://www.adobe.com/go/flashcatalyst_componentsizing";
	
	/**
	 * Registers two hooks. Both skip during undo or redo and when the design stack is empty; each
	 * runs in its own supplemental undo transaction, and ModelEditException is logged, not
	 * rethrown.
	 */
	private void addPreSaveProcessor() {
		WorkspaceManager.getInstance().addPreSaveProcessor(new WorkspaceManager.IPreSaveProcessor() {
			public void aboutToSave(IBaseMXMLModel model) {
				if (isUndo() || WorkspaceManager.getInstance().getDesignStack().isEmpty())
					return;
				ThermoUndoSystem.getInstance().beginSupplementalUndoTransaction("ProjectFixer.beforeSave");
				try {
					// Creation policies are set on every save that passes the checks above.
					fixupCreationPolicies(model);
				} catch (ModelEditException e) {
					Activator.log("Error while fixing up component before saving", e);
				}
				finally {
					ThermoUndoSystem.getInstance().endSupplementalUndoTransaction();
				}
			}
			
			// Geometry and scroll-wiring fixups run only for frames that have an edit-in-place
			// instance, after deferred surface operations are flushed.
			public void aboutToPop(IDesignStackFrame frame, boolean calledFromSave) {
				if (isUndo() || WorkspaceManager.getInstance().getDesignStack().isEmpty())
					return;
				
				// Flush deferred surface operations before fixing up
				ArtBoardPart artBoard = ArtBoardPart.getCurrentInstance();
				DesignSurface surface = (artBoard != null) ? artBoard.getOnscreenSurfaceForModel(frame.getModel()) : null;
				if (surface != null)
					surface.flushDeferredOperations();
				
				ThermoUndoSystem.getInstance().beginSupplementalUndoTransaction("ProjectFixer.afterEditInPlace");
				try {
					if (frame.getInstance() != null) {
						fixupGeometry(frame.getInstance(), frame.getModel(), calledFromSave);
						fixupScrollWiring(frame.getModel());
					}
				} catch (ModelEditException e) {
					Activator.log("Error while fixing up component after exiting edit-in-place", e);
				}
				finally {
					ThermoUndoSystem.getInstance().endSupplementalUndoTransaction();
				}
			}
		});
	}
}
