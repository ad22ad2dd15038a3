/*
 * Keeps effect declarations in an MXML model consistent when objects are renamed, replaced or
 * deleted, or when states change. generateFixes sorts project changes into id changes and state
 * changes. From these it builds fixes that remove effects whose every target was deleted, rewrite
 * the target properties of effects that keep some targets, and rename or remove SetAction effects
 * that set currentState. postProcessFixes then removes parents left with no remaining children,
 * marks effect removals for a prompt, and drops fixes made redundant by an ancestor's removal. The
 * two fixup methods separately retarget effects aimed at one replaced id, inside one edit batch.
 */
package com.adobe.thermo.timeline;

import com.adobe.flexbuilder.codemodel.common.CMFactory;
import com.adobe.flexbuilder.designmodel.IDesignItem;
import com.adobe.flexbuilder.designmodel.IProperty;
import com.adobe.flexbuilder.designmodel.ModelEditException;
import com.adobe.flexbuilder.mxmlmodel.Effect;
import com.adobe.flexbuilder.mxmlmodel.IBaseMXMLItem;
import com.adobe.flexbuilder.mxmlmodel.IBaseMXMLModel;
import com.adobe.flexbuilder.mxmlmodel.IComponentInstance;
import com.adobe.flexbuilder.mxmlmodel.IDeclarations;
import com.adobe.flexbuilder.mxmlmodel.IEffect;
import com.adobe.flexbuilder.mxmlmodel.IMXMLItem;
import com.adobe.flexbuilder.mxmlmodel.IMXMLModel;
import com.adobe.flexbuilder.mxmlmodel.ITransition;
import com.adobe.flexbuilder.mxmlmodel.ModelUtils;
import com.adobe.thermo.modelmanipulation.AbstractFixer;
import com.adobe.thermo.modelmanipulation.MXMLFix;
import com.adobe.thermo.modelmanipulation.ProjectFixer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;

public class EffectModelFixer extends AbstractFixer {
	private final static boolean DELETE_EMPTY_TRANSITIONS = false;

	/**
	 * Wraps the single old id in a list so renames go through the same retargeting path as
	 * replacements.
	 */
	public void fixupAfterRename(IBaseMXMLModel model, String oldId, IComponentInstance ci) throws ModelEditException {
		List<String> oldIds = new ArrayList<String>();
		oldIds.add(oldId);
		replaceEffectTarget(model, oldIds, ci);
	}

	/**
	 * When more than one item is replaced, replaceEffectTarget makes no change.
	 */
	public void fixupBeforeReplaceItemsWithInstance(IBaseMXMLModel model, List<IBaseMXMLItem> items, IComponentInstance newInstance) throws ModelEditException {
		replaceEffectTarget(model, ModelUtils.getIDs(items), newInstance);
	}

	/**
	 * Changes that are neither ObjectIdChange nor StateChange are ignored; id-change fixes come
	 * before state-change fixes in the result.
	 */
	@Override
	public Collection<? extends MXMLFix> generateFixes(Collection<? extends ProjectFixer.ProjectChange> changes, IBaseMXMLItem item) {
		List<MXMLFix> fixes = new ArrayList<MXMLFix>();

		List<ProjectFixer.ObjectIdChange> idChanges = new ArrayList<ProjectFixer.ObjectIdChange>();
		List<ProjectFixer.StateChange> stateChanges = new ArrayList<ProjectFixer.StateChange>();

		for (ProjectFixer.ProjectChange c : changes) {
			if (c instanceof ProjectFixer.ObjectIdChange) {
				idChanges.add((ProjectFixer.ObjectIdChange) c);
			} else if (c instanceof ProjectFixer.StateChange) {
				stateChanges.add((ProjectFixer.StateChange) c);
			}
		}

		fixes.addAll(getFixesForObjectChanges(idChanges, item));
		fixes.addAll(getFixesForStateChanges(stateChanges, item));

		return fixes;
	}

	/**
	 * Only removal fixes of effects seed the upward walk; change fixes are carried through
	 * unchanged further down.
	 */
	@Override
	public Collection<? extends MXMLFix> postProcessFixes(final Collection<? extends MXMLFix> fixes, IBaseMXMLModel model) {
		// Each component to remove appears once in this set, so duplicate removals collapse.
		Set<IComponentInstance> toDelete = new HashSet<IComponentInstance>();
		Queue<IComponentInstance> considerForDelete = new LinkedList<IComponentInstance>();

		for (MXMLFix fix : fixes) {
			IMXMLItem item = (IMXMLItem) fix.itemToRemove();
			if (item instanceof IEffect) {
				toDelete.add((IEffect) item);
				// A nested effect's parent is its enclosing effect; a top-level effect's parent is
				// its transition.
				IComponentInstance parent = ((IEffect) item).getParentEffect();
				if (parent == null) {
					parent = ((IEffect) item).getParentTransition();
				}
				if (parent != null) {
					considerForDelete.add(parent);
				}
			}
		}

		// A parent is collapsed only when every child is already marked for removal. Its children
		// are then unmarked, because removing the parent removes them. For example, a Sequence
		// whose two child effects are both deleted yields one removal of the Sequence, and the
		// Sequence's own parent is queued next.
		while (!considerForDelete.isEmpty()) {
			IComponentInstance toConsider = considerForDelete.remove();

			List<? extends IComponentInstance> children = getEffectChildren(toConsider);

			boolean hasChildren = false;

			for (IMXMLItem child : children) {
				if (!toDelete.contains(child)) {
					hasChildren = true;
					break;
				}
			}

			// Transitions, and effects directly under declarations, are never collapsed, so their
			// children keep their own removal fixes.
			if (!hasChildren && canDelete(toConsider)) {
				for (IMXMLItem child : children) {
					boolean found = toDelete.remove(child);
					assert found;
				}

				toDelete.add(toConsider);

				if (toConsider instanceof IEffect) {
					IComponentInstance parent = ((IEffect) toConsider).getParentEffect();
					if (parent == null) {
						parent = ((IEffect) toConsider).getParentTransition();
					}
					assert parent != null;
					considerForDelete.add(parent);
				}
			}
		}

		// Removal fixes follow the iteration order of the HashSet, not the order of the input
		// fixes.
		List<MXMLFix> fixesToApply = new ArrayList<MXMLFix>();
		for (IComponentInstance compToRemove : toDelete) {
			fixesToApply.add(MXMLFix.removeItem(compToRemove));
		}

		// Input removal fixes are already represented by toDelete, so only property-change fixes
		// are copied across.
		for (MXMLFix fix : fixes) {
			if (fix.itemToChange() != null) {
				fixesToApply.add(fix);
			}
		}

		for (MXMLFix fix : fixesToApply) {
			IDesignItem itemToRemove = fix.itemToRemove();

			if (itemToRemove instanceof IEffect) {
				// The user is prompted unless the effect tree holds only temporary effects.
				boolean causePrompt = !TransitionManager.getInstance().effectTreeIsTempEffects((Effect) itemToRemove);
				fix.setPromptUserBeforeApplying(causePrompt);
			}

		}

		// Prunes fixesToApply in place.
		removeRedundantFixes(fixesToApply);

		return fixesToApply;
	}

	@Override
	public boolean fixesOtherFiles(Collection<? extends ProjectFixer.ProjectChange> changes) {
		for (ProjectFixer.ProjectChange change : changes) {
			if (change instanceof ProjectFixer.StateChange) {
				return true;
			}
		}

		return false;
	}

	private void replaceEffectTarget(IBaseMXMLModel model, Collection<String> oldIds, IComponentInstance newInstance) throws ModelEditException {
		// only a single replaced id can be retargeted
		if (oldIds.size() > 1 || oldIds.size() == 0) {
			return;
		}

		String rootArtID = oldIds.iterator().next();

		// endEditBatch runs in the finally block, so the batch is closed even if an edit throws.
		model.beginEditBatch();

		try {
			List<IEffect> replaceList = new ArrayList<IEffect>();

			List<? extends IComponentInstance> allEffects = model.findComponentInstanceByClassname("mx.effects.IEffect");
			for (IComponentInstance comp : allEffects) {
				if (comp instanceof IEffect) {
					IEffect effect = (IEffect) comp;
					String[] targets = effect.getTargetsIDList();

					// An effect that lists the id more than once is added once per match.
					for (String target : targets) {
						if (target.equals(rootArtID)) {
							replaceList.add(effect);
						}
					}
				}
			}

			// Edits happen only after the scan ends, so the list of found effects is not walked
			// while effects are removed or retargeted.
			for (IEffect effectIter : replaceList) {
				TransitionManager.removeInvalidEffects(effectIter, newInstance);
				// removeInvalidEffects may take the effect out of the model, so it is retargeted
				// only if it is still there.
				if (effectIter.getModel().contains(effectIter)) { // Might have been removed if it was an invalid effect
					String newInstanceID = TransitionUtils.getItemID(newInstance);
					effectIter.setTarget(ModelUtils.createBindingExpression(newInstanceID));
				}
			}
		} finally {
			model.endEditBatch();
		}
	}

	/**
	 * Only effects with a non-empty targets value are considered, and only deletions of their own
	 * targets produce fixes.
	 */
	private Collection<? extends MXMLFix> getFixesForObjectChanges(List<ProjectFixer.ObjectIdChange> changes, IDesignItem item) {
		List<MXMLFix> fixes = new ArrayList<MXMLFix>();
		if (item instanceof IEffect) {
			IEffect effect = (IEffect) item;
			if (effect.getTargets() != null && effect.getTargets().length() > 0) {
				List<ProjectFixer.ObjectIdChange> deletes = getRelevantChanges(changes, effect);
				fixes.addAll(getFixesForDeletes(deletes, effect));
			}
		}

		return fixes;
	}

	private Collection<? extends MXMLFix> getFixesForStateChanges(List<ProjectFixer.StateChange> changes, IDesignItem item) {
		List<MXMLFix> fixes = new ArrayList<MXMLFix>();
		if (item instanceof IEffect) {
			IEffect effect = (IEffect) item;

			// The code model class lookup in isSetStateAction runs while holding the shared code
			// model lock.
			synchronized (CMFactory.getLockObject()) {
				if (isSetStateAction(effect)) {
					MXMLFix fix = fixSetStateAction(changes, effect);
					if (fix != null) {
						fixes.add(fix);
					}
				}
			}
		}

		return fixes;
	}

	/**
	 * True only for a spark.effects.SetAction whose property attribute is currentState.
	 */
	private boolean isSetStateAction(IEffect effect) {
		if ("spark.effects.SetAction".equals(effect.getCodeModelClass().getQualifiedName())) {
			IProperty setProp = effect.getProperty("property");
			if (setProp != null) {
				return "currentState".equals(setProp.getStringValue());
			}
		}

		return false;
	}

	/**
	 * Resolves the effect's target id, walking up parent effects if needed, to a class name. The
	 * first state change on that class whose old state equals the effect's value wins. A null new
	 * state removes the effect, another state replaces the value, and no match gives null.
	 */
	private MXMLFix fixSetStateAction(List<ProjectFixer.StateChange> changes, IEffect effect) {
		String effectTarget = getEffectTarget(effect);
		String targetQName = ProjectFixer.getQNameForMXMLID(effectTarget, (IMXMLModel) effect.getDesignModel());

		//find the target state name - if there is none, return null
		for (ProjectFixer.StateChange c : changes) {
			if (c.model.getCodeModelClass(false).getQualifiedName().equals(targetQName) //check against the class the effect is targeting
					&& c.oldValue.equals(effect.getPropertyStringValue("value"))) { // check against the state that is being changed
				if (c.newValue == null) {
					return MXMLFix.removeItem(effect);
				}

				return MXMLFix.changeProperty(effect, "value", c.newValue);
			}
		}

		return null;
	}

	/**
	 * Only deletions (a null new id) of ids in the effect's target list count; renames are left
	 * out.
	 */
	private List<ProjectFixer.ObjectIdChange> getRelevantChanges(Collection<? extends ProjectFixer.ProjectChange> changes, IEffect effect) {
		List<ProjectFixer.ObjectIdChange> deletes = new ArrayList<ProjectFixer.ObjectIdChange>();
		List<String> targets = effect.getEffectTargetList();

		for (ProjectFixer.ProjectChange fix : changes) {
			if (fix instanceof ProjectFixer.ObjectIdChange) {
				ProjectFixer.ObjectIdChange idChange = (ProjectFixer.ObjectIdChange) fix;
				if (targets.contains(idChange.oldValue) && idChange.newValue == null) {
					deletes.add(idChange);
				}
			}
		}

		return deletes;
	}

	/**
	 * If every target is deleted the whole effect is removed. Otherwise the target property is
	 * rewritten, and an empty list comes back when the rewritten text already matches.
	 */
	private List<MXMLFix> getFixesForDeletes(Collection<ProjectFixer.ObjectIdChange> deletes, IEffect effect) {
		List<MXMLFix> fix;
		List<String> newTargets = getNonDeletedTargets(deletes, effect);

		if (newTargets.size() == 0) {
			fix = Collections.singletonList(MXMLFix.removeItem(effect));
		} else {
			MXMLFix f = buildTargetFix(effect, newTargets);
			if (f != null) {
				fix = Collections.singletonList(f);
			} else {
				fix = Collections.emptyList();
			}
		}

		return fix;
	}

	/**
	 * Keeps the surviving targets in their original order; with targets a, b, c and b deleted it
	 * returns a, c.
	 */
	private List<String> getNonDeletedTargets(Collection<ProjectFixer.ObjectIdChange> deletes, IEffect effect) {
		List<String> nonDeletedTargets = new ArrayList<String>();
		List<String> targets = effect.getEffectTargetList();

		for (String target : targets) {
			boolean deleted = false;
			for (ProjectFixer.ObjectIdChange delete : deletes) {
				if (delete.oldValue.equals(target)) {
					deleted = true;
					break;
				}
			}

			if (!deleted) {
				nonDeletedTargets.add(target);
			}
		}

		return nonDeletedTargets;
	}

	private void removeRedundantFixes(final Collection<? extends MXMLFix> fixes) {
		// if a removal of the target has the same effect as the removal of the effect
		// the removal of the target is redundant since the effect has already been removed.
		// for this reason we must perform all removals of entire effects first before accepting
		// the result of removal of only a target. This method is responsible for removing these
		// redundant fixes

		List<MXMLFix> redundantFixes = new ArrayList<MXMLFix>();
		// Every item that some fix removes, used both to drop duplicate removals and to detect
		// fixes under removed ancestors.
		Set<IMXMLItem> itemsToRemove = new HashSet<IMXMLItem>();

		// The first pass drops duplicate removals of the same item through the iterator, so the
		// collection must be mutable.
		for (Iterator<? extends MXMLFix> iterator = fixes.iterator(); iterator.hasNext();) {
			MXMLFix fix = iterator.next();
			IMXMLItem item = (IMXMLItem) fix.itemToRemove();

			if (item != null) {
				if (itemsToRemove.contains(item)) {
					iterator.remove();
				} else {
					itemsToRemove.add(item);
				}
			}
		}

		// A change fix on a removed item is redundant, as is any fix whose item has a removed
		// ancestor. For example, a removal of a Fade inside a Sequence that is also being removed
		// is dropped.
		for (MXMLFix fix : fixes) {
			boolean skip = false;
			IMXMLItem affectedItem = (IMXMLItem) fix.itemToChange();

			if (affectedItem == null) {
				affectedItem = (IMXMLItem) fix.itemToRemove();
			} else if (itemsToRemove.contains(affectedItem)) {
				// no need to change an item that is getting removed
				skip = true;
			}

			List<IMXMLItem> ancestors = getAncestors(affectedItem);
			List<IMXMLItem> maybeRemoved = new ArrayList<IMXMLItem>();

			if (!skip) {
				for (IMXMLItem ancestor : ancestors) {
					maybeRemoved.add(ancestor);
					if (itemsToRemove.contains(ancestor)) {
						skip = true;
						break;
					}
				}
			}

			if (skip) {
				// Ancestors below the removed one are recorded as removed too, so later fixes on
				// them are caught by a direct lookup.
				itemsToRemove.addAll(maybeRemoved);
				redundantFixes.add(fix);
			}
		}

		// Redundant fixes are removed after the scan so the collection is not changed while it is
		// iterated.
		for (MXMLFix fix : redundantFixes) {
			fixes.remove(fix);
		}
	}

	/**
	 * Lists parents nearest first up to the root, excluding the item itself.
	 */
	private List<IMXMLItem> getAncestors(IMXMLItem item) {
		List<IMXMLItem> ancestors = new ArrayList<IMXMLItem>();

		while (item.getParent() != null) {
			IMXMLItem parent = item.getParent();
			ancestors.add(parent);
			item = parent;
		}

		return ancestors;
	}

	private List<? extends IComponentInstance> getEffectChildren(IComponentInstance effectOrTransition) {
		if (effectOrTransition instanceof IEffect) {
			return ((IEffect) effectOrTransition).getChildEffects();
		} else if (effectOrTransition instanceof ITransition) {
			// A transition has exactly one child, its effect.
			return Collections.singletonList(((ITransition) effectOrTransition).getEffect());
		} else {
			assert false;
			return Collections.emptyList();
		}
	}

	private boolean canDelete(IComponentInstance effectOrTransition) {
		// Only effects outside of declarations are deleted; empty transitions are kept
		if (!(effectOrTransition.getParent() instanceof IDeclarations) && (effectOrTransition instanceof IEffect)) {
			return true;
		}

		return false;
	}

	/**
	 * If a targets attribute exists it is rewritten in array form, even for one target. Otherwise
	 * several targets move into targets, and any target value is cleared. A single target rewrites
	 * target. Returns null when the text would not change; with targets a and b and no targets
	 * attribute, targets becomes {[a, b]} and target becomes empty.
	 */
	private MXMLFix buildTargetFix(IEffect effect, List<String> newTargets) {
		MXMLFix fix = null;
		String newTargetStr = getTargetString(newTargets, false);

		String targetsVal = effect.getPropertyStringValue("targets");
		String targetVal = effect.getPropertyStringValue("target");

		if (targetsVal != null) {
			String newTargetsStr = getTargetString(newTargets, true);
			if (!newTargetsStr.equals(targetsVal)) {
				fix = MXMLFix.changeProperty(effect, "targets", newTargetsStr);
			}
		} else if (newTargets.size() > 1) {
			Map<String, String> props = new LinkedHashMap<String, String>();

			if (effect.getTarget(false) != null) {
				props.put("target", "");
			}

			props.put("targets", newTargetStr);

			fix = MXMLFix.changeProperties(effect, props);
		} else if (!newTargetStr.equals(targetVal)) {
			fix = MXMLFix.changeProperty(effect, "target", newTargetStr);
		}

		return fix;
	}

	/**
	 * Builds binding text. For example, [a, b] gives {[a, b]}, [a] gives {a}, or {[a]} when
	 * forceArray is set, and an empty list gives an empty string.
	 */
	private String getTargetString(List<String> targets, boolean forceArray) {
		String targetStr = "";
		if (targets.size() > 0) {
			targetStr += "{";

			if (forceArray || targets.size() > 1) {
				targetStr += "[";
			}

			for (String s : targets) {
				targetStr += s + ", ";
			}

			// Strips the trailing comma and space left by the loop.
			targetStr = targetStr.substring(0, targetStr.length() - 2);

			if (forceArray || targets.size() > 1) {
				targetStr += "]";
			}

			targetStr += "}";
		}

		return targetStr;
	}

	/**
	 * Climbs parent effects until one has a target, and returns null if none does.
	 */
	private String getEffectTarget(IEffect effect) {
		String target = effect.getTarget(false);

		if (target == null) {
			if (effect.getParentEffect() != null) {
				return getEffectTarget(effect.getParentEffect());
			}

			return null;
		}

		// Drops the first and last characters, so a target written as {box} yields box.
		return target.substring(1, target.length() - 1);
	}
}
