/*
 * Repairs interaction code in a class after project changes such as moved tags, renamed or removed
 * states, and removed object ids. The per-item generateFixes removes event-handler and managed
 * properties on moved tags. The per-class generateFixes builds three kinds of fix: function
 * deletions, rewritten interaction bodies, and removals of action sequences played by deleted
 * interactions. handleIdAboutToBeRemoved and forgetRemovedItem keep a shared DefinitionHelper up
 * to date with removed ids, their class names and their states, so interaction parsing during a
 * fix can still resolve targets that are being deleted. Each per-class pass sets the changes on
 * the helper first and clears them last.
 */
package com.adobe.thermo.interactions;

import static com.adobe.thermo.modelmanipulation.ProjectFixer.getQNameForMemberID;

import com.adobe.flexbuilder.codemodel.common.CMFactory;
import com.adobe.flexbuilder.codemodel.definitions.IClass;
import com.adobe.flexbuilder.codemodel.definitions.IDefinition;
import com.adobe.flexbuilder.codemodel.definitions.IFunction;
import com.adobe.flexbuilder.codemodel.tree.IASNode;
import com.adobe.flexbuilder.mxmlmodel.IBaseMXMLItem;
import com.adobe.flexbuilder.mxmlmodel.IBaseMXMLModel;
import com.adobe.flexbuilder.mxmlmodel.IComponentInstance;
import com.adobe.flexbuilder.mxmlmodel.IMXMLProperty;
import com.adobe.flexbuilder.mxmlmodel.ModelUtils;
import com.adobe.flexbuilder.util.CollectionsUtil;
import com.adobe.flexbuilder.util.Pair;
import com.adobe.flexide.fcproject.FCStates;
import com.adobe.flexide.fcproject.FCStates.StateInfo;
import com.adobe.flexide.fcproject.InteractionUtils;
import com.adobe.flexide.fcproject.validator.IInteractionDefinitionHelper;
import com.adobe.thermo.modelmanipulation.AbstractFixer;
import com.adobe.thermo.modelmanipulation.MXMLFix;
import com.adobe.thermo.modelmanipulation.ProjectFixer.FunctionReferenceRemoval;
import com.adobe.thermo.modelmanipulation.ProjectFixer.ObjectIdChange;
import com.adobe.thermo.modelmanipulation.ProjectFixer.ProjectChange;
import com.adobe.thermo.modelmanipulation.ProjectFixer.SpecificObjectChange;
import com.adobe.thermo.modelmanipulation.ProjectFixer.StateChange;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;

public class InteractionsFixer extends AbstractFixer 
{
	/**
	 * IDs of action sequences played by interactions this pass deletes.
	 * lookForActionSequencesToRemove fills it, and the per-class generateFixes clears it on entry
	 * and turns it into removal fixes at the end.
	 */
	private final List<String> _actionSequencesToRemove = new ArrayList<String>();
	
	/**
	 * Passed to InteractionLocator and InteractionGenerator so parsing sees removed ids and
	 * pending state changes. It lives across passes because removed-item data arrives through
	 * handleIdAboutToBeRemoved before any fixing starts.
	 */
	private final DefinitionHelper _helper = new DefinitionHelper();
	
	/*
	 * generateFixes for Interactions looks at properties that are event handlers
	 * or interaction-managed properties, and returns their removal if the
	 * enclosing tag (or any ancestor of that tag) was moved.
	 */
	@Override
	public Collection <? extends MXMLFix> generateFixes(
			Collection<? extends ProjectChange> changes, IBaseMXMLItem item) 
	{
		List<MXMLFix> fixes = new ArrayList<MXMLFix>();
		// Only properties can be event handlers or managed properties, so any other item yields an
		// empty list.
		if (!(item instanceof IMXMLProperty))
		{
			return fixes;
		}
		IMXMLProperty prop = (IMXMLProperty) item;
		
		// Example: a click handler on a Button inside a moved Group matches, because the Group is
		// an ancestor of the handler's property.
		if ((ModelUtils.isEventHandler(prop) || isManagedProperty(prop.getPropertyName())) && includesMove(changes, item))
		{
			fixes.add(MXMLFix.removeItem(item));
		}
		
		return fixes;
	}

	@Override
	public Collection<? extends MXMLFix> generateFixes(Collection<? extends ProjectChange> changes,
			IBaseMXMLModel model, IClass classToFix, String documentText) 
	{
		
		// The changes must be set before interactions are parsed below, because isValidState reads
		// them; clearChanges at the end leaves an empty list rather than stale changes.
		_helper.setChanges(changes);
		_actionSequencesToRemove.clear();
		
		// Function deletions are decided first, and doing so also queues action sequences of
		// deleted non-custom interactions.
		List<IFunction> funcs = getAllFunctions(classToFix);
		List<MXMLFix> toReturn = new ArrayList<MXMLFix>();
		for(IFunction f : funcs)
		{
			MXMLFix fix = generateFixForFunction(f, changes);
			if(fix != null)
				toReturn.add(fix);
		}
		
		// Interactions are located through the workspace file at the class's path, not through the
		// model passed in.
		IPath classLoc = new Path(classToFix.getContainingFilePath());
		IFile classFile = ResourcesPlugin.getWorkspace().getRoot().getFileForLocation(classLoc);
		List<Pair<Interaction, IMXMLProperty>> interactions = new InteractionLocator().getInteractions(classFile, _helper);
		for(Pair<Interaction, IMXMLProperty> i : interactions)
		{
			// The function the property's handler points to; its body is replaced with text
			// regenerated from the interaction tree.
			IDefinition f = InteractionUtils.getFuncForProperty(i.getRight());
		
			// Mutates the interaction tree in place by renaming states and removing children, and
			// reports whether anything changed.
			boolean changed = fixupInteraction(i.getLeft(), classToFix, changes);
		
			if(changed)
			{
				String newText = FunctionInteractionParser.generateWithBindings(i.getLeft(), true);
				toReturn.add(MXMLFix.replaceFunctionBody((IFunction)f, newText));
			}
		}
		
		// Runs after both loops so it includes sequences queued by function deletion and by
		// conditional removal.
		for(String seqID : _actionSequencesToRemove)
		{
			toReturn.add(MXMLFix.removeItem(model.findItemByID(seqID)));
		}
		
		_helper.clearChanges();
		return toReturn;
	}

	@Override
	public String[] getManagedProperties() 
	{
		// Uses the same source as isManagedProperty, so the advertised and the checked property
		// names agree.
		return InteractionsModel.getRelevantProperties().toArray(new String[0]);
	}

	@Override
	public boolean fixesOtherFiles(Collection<? extends ProjectChange> changes) 
	{
		for(ProjectChange c : changes)
		{
			// Only state and object-id changes make this fixer touch other files; every other
			// change kind gives false.
			if(c instanceof StateChange  || c instanceof ObjectIdChange)
			{
				return true;
			}
		}
		return false;
	}
	
	@Override
	public void handleIdAboutToBeRemoved(String id, IBaseMXMLItem item)
	{
		// Only component instances carry a class name and states worth recording.
		if(!(item instanceof IComponentInstance))
			return;
		
		IComponentInstance comp = (IComponentInstance)item;
		String compQName = comp.getAsClass();
		IFile compFile = comp.getModel().getTextProvider().getFile();
		// An item with no backing file is not recorded by id. Its states are then dropped too,
		// because addComponentStates keeps states only for classes that already have a recorded
		// removed item.
		if (compFile != null)
		{
			_helper.addRemovedItem(id, compQName, compFile);
		}
		
		// State names are kept so isValidState still accepts states of a component whose instance
		// is being removed.
		List<StateInfo> states = FCStates.getComponentStateInfo(comp);
		List<String> stateNames = new ArrayList<String>();
		for(StateInfo stateInfo : states)
		{
			stateNames.add(stateInfo.stateName);
		}
		
		_helper.addComponentStates(compQName, stateNames);
	}
	
	@Override
	public void forgetRemovedItem(IBaseMXMLModel model, String id) 
	{
		// The key must match the one handleIdAboutToBeRemoved used: the id plus the file location.
		IFile modelFile = model.getTextProvider().getFile();
		if (modelFile != null) 
		{
			_helper.forgetRemovedItem(id, modelFile);
		}
	}

	private boolean isManagedProperty(String propName) 
	{
		return InteractionsModel.isRelevantProperty(propName);
	}

	/*
	 * Check whether the specified move operation could affect item in any way.
	 */
	private boolean includesMove(
			Collection<? extends ProjectChange> changes, IBaseMXMLItem item) 
	{
		for(ProjectChange c : changes)
		{
			// Only SpecificObjectChange lists affected items; other change kinds cannot count as a
			// move here.
			if(!(c instanceof SpecificObjectChange))
				continue;
			SpecificObjectChange change = (SpecificObjectChange) c;
			for(IBaseMXMLItem affectedItem : change.affectedItems)
			{
				// Compares by identity: the item itself, or any item nested under an affected
				// item.
				if(item == affectedItem || affectedItem.isAncestorOf(item))
					return true;
			}
		}
		return false;
	}
	
	/*
	 * Recursively retrieve all of the functions (getters, setters, methods) on the given class.
	 * Functions whose names start with "__" are skipped.
	 */
	private List<IFunction> getAllFunctions(IASNode node)
	{
		// Depth-first walk. A function node that is kept is returned without searching its
		// children. A node whose name starts with "__" is left out, but its children are still
		// searched.
		if (node == null)
		{
			return Collections.<IFunction>emptyList();
		}
		
		if (node instanceof IFunction && !((IFunction) node).getName().startsWith("__"))
		{
			return Collections.singletonList((IFunction) node);
		}
		
		if (node.getChildCount() == 0)
		{
			return Collections.emptyList();
		}
		
		List<IFunction> toReturn = new ArrayList<IFunction>();
		for(IASNode child : node.getChildren())
		{
			toReturn.addAll(getAllFunctions(child));
		}
		
		return toReturn;
	}
	
	/*
	 * Check whether we should remove the given function during a batch fix.
	 */
	private MXMLFix generateFixForFunction(IFunction f, Collection<? extends ProjectChange> changes)
	{
		// Check to see if the function is part of a property chain
		// If the chain is no longer valid, eliminate the function
		List<ObjectIdChange> idChanges = CollectionsUtil.filter(changes, ObjectIdChange.class);
		
		// First rule: a getter whose id chain references a changed id is deleted. Example: chain
		// ["panel","button"] with oldValue "button" in the change's class gives deleteFunction(f).
		if(!idChanges.isEmpty())
		{
			List<String> idChain = InteractionUtils.getIDChainForGetter(f);
			if(idChain != null)
			{
				for(ObjectIdChange change : idChanges)
				{
					IClass context = change.model.getCodeModelClass(false);
					if(InteractionUtils.idChainReferencesMember(idChain, context, change.oldValue))
					{
						return MXMLFix.deleteFunction(f);
					}
				}
			}
		}

		// A function that is both getter and setter is never deleted by the reference rule below.
		if (f.isGetter() && f.isSetter())
		{
			return null;
		}
		// If there's a removed function reference which matches the name of f, check
		// to see if it's a safe removal. If it is, remove the function.
		for(ProjectChange c : changes)
		{
			if(c instanceof FunctionReferenceRemoval)
			{
				FunctionReferenceRemoval prop = (FunctionReferenceRemoval) c;
				// resolveLink and the code-model reads that follow run under the code-model lock.
				synchronized(CMFactory.getLockObject())
				{
					IFunction func = (IFunction) prop.function.resolveLink();
					// Deletion needs a name match with the removed reference, and
					// hasTooManyReferences must report false for f.
					if ((func != null) && f.getName().equals(func.getName()) && !InteractionUtils.hasTooManyReferences(f, 0, null))
					{
						Interaction i = new InteractionGenerator().generate(f, _helper, null);
						// Custom interactions are kept. Generated ones are deleted, and any action
						// sequences they play are queued for removal.
						if(!i.isCustom())
						{
							lookForActionSequencesToRemove(i);
							return MXMLFix.deleteFunction(f);
						}
					}
				}
			}
		}
		return null;
	}
	
	private boolean fixupInteraction(Interaction i, IClass thisClass, Collection<? extends ProjectChange> changes)
	{
		boolean changed = false;
		for(ProjectChange c : changes)
		{
			String changedClass = c.getModelClassName();
			// The contents are copied first because a recursive call may remove a child from this
			// container while it is being walked.
			if(i instanceof InteractionContainer)
			{
				InteractionContainer con = (InteractionContainer) i;
				List<Interaction> toFix = new ArrayList<Interaction>();
				for(Interaction child : con.getContents())
				{
					toFix.add(child);
				}
				
				for(Interaction child : toFix)
				{
					// The call comes before || so that every child is always visited, even after
					// an earlier change.
					changed = fixupInteraction(child, thisClass, changes) || changed;
				}
			}
			if(c instanceof StateChange)
			{
				StateChange stateChange = (StateChange)c;
				
				if(i instanceof PlayTransitionInteraction)
				{
					changed = fixStateTransition(stateChange, changedClass, thisClass, ((PlayTransitionInteraction)i)) || changed;
				}
				else if(i instanceof ConditionalInteraction)
				{
					changed = fixConditional(stateChange, changedClass, thisClass, ((ConditionalInteraction)i)) || changed;
				}
			}
			else if(c instanceof ObjectIdChange)
			{
				ObjectIdChange idChange = (ObjectIdChange)c;
				if(i instanceof PlayTransitionInteraction)
				{
					PlayTransitionInteraction trans = ((PlayTransitionInteraction)i);
					// A transition or video whose target refers to the removed id is removed from
					// its parent.
					if(targetReferencesDeletedObject(thisClass, trans.getTarget(), idChange))
					{
						trans.getParent().removeChild(trans);
						changed = true;
					}
				}
				else if(i instanceof VideoInteraction)
				{
					VideoInteraction vid = (VideoInteraction)i;
					if(targetReferencesDeletedObject(thisClass, vid.getTarget(), idChange))
					{
						vid.getParent().removeChild(vid);
						changed = true;
					}
				}
				else if(i instanceof ConditionalInteraction)
				{
					ConditionalInteraction con = (ConditionalInteraction)i;
					// A conditional's target is compared directly to the old id, with no class
					// check; removing it also queues its action sequences.
					if(idChange.oldValue.equals(con.getTarget()))
					{
						con.getParent().removeChild(con);
						lookForActionSequencesToRemove(con);
						changed = true;
					}
				}
			}
		}
		
		return changed;
	}
	
	private boolean targetReferencesDeletedObject(IClass thisClass, InteractionTarget target, ObjectIdChange idChange)
	{
		// A direct id target matches only when the change happened in this same class. An id-chain
		// target is instead resolved against the changed model's class.
		if(target.targetID != null)
		{
			if(thisClass.getQualifiedName().equals(idChange.getModelClassName())
					&& idChange.oldValue.equals(target.targetID))
			{
				return true;
			}
		}
		else if(target.targetIDChain != null)
		{
			IClass context = idChange.model.getCodeModelClass(false);
			return InteractionUtils.idChainReferencesMember(target.targetIDChain, context, idChange.oldValue);
		}
		
		return false;
	}
	
	private boolean fixStateTransition(StateChange c, String changedClass, IClass thisClass, PlayTransitionInteraction i)
	{
		boolean changed = false;
		// check if the transition refers to a state we removed/ renamed
		
		String changedClassRootTag = ((IComponentInstance)c.model.getRoot()).getAsClass();
		// Example: state "over" renamed to "hover" in the target's class sets the transition's
		// target state to "hover". If the state was removed (newValue null), the transition is
		// dropped instead.
		if(targetsMatch(changedClassRootTag, changedClass, thisClass, i.getTarget()) && c.oldValue.equals(i.getTargetState()))
		{
			if(c.newValue != null)
			{
				i.setTargetState(c.newValue);
			}
			else
			{
				i.getParent().removeChild(i);
			}
			
			changed = true;
		}
		
		return changed;
	}
	
	private boolean fixConditional(StateChange c, String changedClass, IClass thisClass, ConditionalInteraction i)
	{
		boolean changed = false;
		
		// A null conditional target means this class itself; otherwise the member id is resolved
		// to its class.
		if(targetsMatch(changedClass, thisClass, i.getTarget()) && c.oldValue.equals(i.getState()))
		{
			if(c.newValue != null)
			{
				i.setState(c.newValue);
			}
			else
			{
				i.getParent().removeChild(i);
				// Once a removed conditional is detached, any action sequences it plays are queued
				// for deletion.
				lookForActionSequencesToRemove(i);
			}
			
			changed = true;
		}
		
		return changed;
	}
	
	/**
	 * Recurses through containers, so nested PlayActionSequenceInteractions at any depth are
	 * queued.
	 */
	private void lookForActionSequencesToRemove(Interaction i)
	{
		if(i instanceof PlayActionSequenceInteraction)
		{
			PlayActionSequenceInteraction seq = (PlayActionSequenceInteraction)i;
			_actionSequencesToRemove.add(seq.getSequenceID());
		}
		else if(i instanceof InteractionContainer)
		{
			InteractionContainer parent = (InteractionContainer)i;
			for(Interaction child : parent.getContents())
			{
				lookForActionSequencesToRemove(child);
			}
		}
	}
	
	private boolean targetsMatch(String changedClassSuperclass, String changedClass, IClass thisClass, InteractionTarget target)
	{
		// CONTEXT matches this class, COMPONENT matches the resolved class of the member id,
		// APPLICATION matches when the changed document's root is a spark Application, and GLOBAL
		// matches the stored qualified name.
		if(target.type == InteractionTarget.Type.CONTEXT)
		{
			return changedClass.equals(thisClass.getQualifiedName());
		}
		else if(target.type == InteractionTarget.Type.COMPONENT)
		{
			String targetQName = getQNameForMemberID(target.targetID, thisClass);
			return targetQName.equals(changedClass);
		}
		else if(target.type == InteractionTarget.Type.APPLICATION)
		{
			return "spark.components.Application".equals(changedClassSuperclass);
		}
		else if(target.type == InteractionTarget.Type.GLOBAL)
		{
			return changedClass.equals(target.getGlobalTargetQName());
		}
		return false;
	}
	
	private boolean targetsMatch(String changedClass, IClass thisClass, String target)
	{
		if(target == null)
			return changedClass.equals(thisClass.getQualifiedName());
		
		String targetQName = getQNameForMemberID(target, thisClass);
		return targetQName.equals(changedClass);
	}
	
	/**
	 * Keeps removed ids keyed by id and file location, and counts removed items per class so that
	 * class's states stay known while any removed instance of it is pending.
	 */
	private static class DefinitionHelper implements IInteractionDefinitionHelper
	{
		private Collection<? extends ProjectChange> changes;
		
		// maps Pair<ID, parentFile.getLocation> to class qualified name
		private Map<Pair<String, IPath>, String> removedItemsIDToQName = new HashMap<Pair<String, IPath>, String>();
		// maps qualified name to valid states
		private Map<String, Collection<String>> qNamesToStates = new HashMap<String, Collection<String>>();
		// maps qualified name to number of places removed items exist for that qualified name
		private Map<String, Integer> qNamesToRefCounts = new HashMap<String, Integer>();
		
		public void setChanges(Collection<? extends ProjectChange> changes)
		{
			this.changes = changes;
		}
		
		public void clearChanges()
		{
			this.changes = Collections.<ProjectChange>emptyList();
		}
		
		public void addRemovedItem(String id, String qName, IFile parentFile)
		{
			// getQNameByID rebuilds this key from the class's containing file path, so both paths
			// must describe the same location for lookups to hit.
			Pair<String, IPath> key = new Pair<String, IPath>(id, parentFile.getLocation());
			
			//if it's marked for deletion, ignore duplicate additions
			boolean isDup = removedItemsIDToQName.containsKey(key);
			if(!isDup)
			{
				removedItemsIDToQName.put(key, qName);
				
				// Example: two removed instances of class X in different files give a count of 2.
				// Forgetting one leaves 1 and keeps X's states; forgetting the second drops them.
				Integer refCount = qNamesToRefCounts.get(qName);
				if (refCount == null)
					refCount = 1;
				else
					refCount = refCount + 1;
				
				qNamesToRefCounts.put(qName, refCount);
			}
		}
		
		public void forgetRemovedItem(String id, IFile parentFile)
		{
			// Forgetting an id that was never recorded does nothing.
			String qName = removedItemsIDToQName.remove(new Pair<String, IPath>(id, parentFile.getLocation()));
			
			if (qName != null)
			{
				Integer refCount = qNamesToRefCounts.get(qName);
				refCount = refCount - 1;
				if (refCount == 0)
				{
					qNamesToStates.remove(qName);
					qNamesToRefCounts.remove(qName);
				}
				else
				{
					qNamesToRefCounts.put(qName, refCount);
				}
			}
		}
		
		public void addComponentStates(String qName, Collection<String> states)
		{
			// States are stored only for a class that already has a recorded removed item, so
			// addRemovedItem must come first, as it does in handleIdAboutToBeRemoved.
			Integer refCount = qNamesToRefCounts.get(qName);
			if (refCount != null)
			{
				assert(refCount > 0);
				qNamesToStates.put(qName, states);
			}
		}
		
		public String getQNameByID(String id, IClass parentClass)
		{
			String qName = removedItemsIDToQName.get(new Pair<String, IPath>(id, new Path(parentClass.getContainingFilePath())));
			
			return qName;
		}
		
		public boolean isValidState(String stateName, String compClassQName)
		{
			// A state that is being renamed or removed still counts as valid for its component, so
			// interactions using the old name parse and can be fixed.
			for(ProjectChange c : changes)
			{
				if(c instanceof StateChange)
				{
					StateChange stateChange = (StateChange)c;
					if(compClassQName.equals(c.getModelClassName()) && stateName.equals(stateChange.oldValue))
					{
						return true;
					}
				}
			}
			
			// Otherwise the state is valid only if it is among the recorded states of a removed
			// component of that class.
			Collection<String> states = qNamesToStates.get(compClassQName);
			if(states != null && states.contains(stateName))
			{
				return true;
			}
			
			return false;
		}

		public boolean isFileCompatible(IFile file) {
			return InteractionsManager.isFileCompatible(file);
		}
	}
}
