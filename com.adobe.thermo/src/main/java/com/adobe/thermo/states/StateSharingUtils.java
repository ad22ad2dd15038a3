package com.adobe.thermo.states;

import com.adobe.flexbuilder.designmodel.ModelEditException;
import com.adobe.flexbuilder.mxmlmodel.IBaseMXMLItem;
import com.adobe.flexbuilder.mxmlmodel.IBaseMXMLModel;
import com.adobe.flexbuilder.mxmlmodel.IInstance;
import com.adobe.flexbuilder.mxmlmodel.IInstanceHolder;
import com.adobe.flexbuilder.mxmlmodel.IMXMLModel;
import com.adobe.flexbuilder.mxmlmodel.ModelUtils;
import com.adobe.flexbuilder.util.logging.GlobalLog;
import com.adobe.thermo.ThermoMessages;
import com.adobe.thermo.core.importrepair.ImportRepairToken;
import com.adobe.thermo.modelmanipulation.editconflictmanager.StructuralEditApprover;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * State sharing operations on sets of BaseMXMLItems.  Shares or removes
 * these items so that they become present in a user specified set of
 * states, in all states, or only in the current state.
 */
public class StateSharingUtils {

    /**
     * Share the set of specified items that are contained in the sourceState
     * into the states in the targetStates set.  If a parent component of the
     * item is missing from some of the target states, these parents will
     * also be shared so that the item will be present in all the states
     * specified by targetStates.
     * @param items items to share
     * @param sourceState state the items are shared from
     * @param targetStates states the items should be present in
     */
    static public void shareToStates(Collection<? extends IBaseMXMLItem> items,
                        String sourceState, Set<String> targetStates) {
        // The asserts may be disabled at run time, so the null and empty checks still guard the
        // real path.
        assert items != null; assert targetStates != null;
        if ((items == null) || ( items.size()==0))
            return;
        // The batch is opened on the first item's model, so all items are expected to share one
        // model.
        IMXMLModel model = items.iterator().next().getModel();
        // The batch closes in finally even on failure. A ModelEditException is logged and
        // swallowed: items shared before it keep their change and the rest are skipped.
        model.beginEditBatch();
        try {
            for (IBaseMXMLItem item : items)
                shareToStates(item, sourceState, targetStates, true);

        }catch (ModelEditException ex) {
            GlobalLog.log("Error while trying to share an item from state "+sourceState+
                    " into states " + targetStates, ex);
        } finally{
            model.endEditBatch();
        }
    }

    /**
     * Remove all the passed items from a single specified state, if the removal is allowed.
     *
     * @param items Collection of items to remove
     * @param state Single state which they should be removed from
     */
    static public void removeFromState(Collection<? extends IBaseMXMLItem> items, String state) {
        // Removal runs only when the approver returns a token. The repair in finally runs even if
        // the removal throws.
        ImportRepairToken token = StructuralEditApprover.isRemoveFromStateAllowed(items, state);
        if (token != null)
            try {
                removeFromStates(items, Collections.singleton(state), true);//yes we want to warn on binding delete! user needs to know!
            } finally {
                    token.repair();
            }
    }

    /**
     * Remove all the passed items from a single specified state.
     *
     * @param items Collection of items to remove
     * @param state Single state which they should be removed from
     * @param warnOnBindingDelete whether to ask the user before removing items that bindings refer to
     */
    static public void doRemoveFromState(Collection<? extends IBaseMXMLItem> items, String state, boolean warnOnBindingDelete) {
       // This only checks approval and takes no repair token, unlike removeFromState.
       assert(StructuralEditApprover.isRemoveFromStateAllowedBoolean(items, state));
       removeFromStates(items, Collections.singleton(state), warnOnBindingDelete);
    }

    static private void removeFromStates(Collection<? extends IBaseMXMLItem> items,
                        Set<String> targets, boolean warnOnBindingDelete) {
        assert items != null; assert targets != null;
        // The binding check below looks only at the first target, hence the one-state rule when
        // warning.
        assert !warnOnBindingDelete || targets.size()==1;//assume if binding stuff we're removing only from 1 state
        if ((items == null) || ( items.size()==0))
            return;
        IBaseMXMLModel model = items.iterator().next().getModel();

        // The binding check runs before any edit, so declining the confirmation leaves the model
        // untouched.
        if (warnOnBindingDelete) {
            //catch the case of this item perhaps containing bindings to it from elsewhere
            DataBindingVisitor visitor = new DataBindingVisitor(new DataBindingVisitor.BindingNotInAnyOtherState(
                targets.iterator().next()));
            for (IBaseMXMLItem item : items)
                visitor.visit(item);
            if (!visitor.confirmIssues(ThermoMessages.getString("States.errRemoveFromState")))
                return;
        }

        model.beginEditBatch();
        try {
            for (IBaseMXMLItem item : items)
                removeFromStates(item, targets);

        }catch (ModelEditException ex) {
            GlobalLog.log("Error while trying to remove an item from states "+targets, ex);
        } finally{
            model.endEditBatch();
        }
    }

    static public void shareToAllStates(Collection<? extends IBaseMXMLItem> items,
                        String sourceState) {
        assert items != null;
        if ( items.isEmpty() ) return;

        IBaseMXMLModel model = items.iterator().next().getModel();

        // The targets are every state the root exists in.
        shareToStates(items, sourceState, model.getRoot().getExtantStates());
    }

    static public void shareToCurrentStateOnly(Collection<? extends IBaseMXMLItem> items, String currentState) {
        assert items != null;
        assert currentState != null;
        if ( items.isEmpty() ) return;

        IBaseMXMLModel model = items.iterator().next().getModel();

        // One visitor gathers issues across all items, while the filter state is reset per item
        // because each item can resolve the current state differently.
        DataBindingVisitor.BindingNotInState filter = new DataBindingVisitor.BindingNotInState(null);
        DataBindingVisitor visitor = new DataBindingVisitor(filter);

        for (IBaseMXMLItem item : items) {
            filter.setFilterState(ModelUtils.findStateWithItem(item, currentState));
            visitor.visit(item);
        }
        if (!visitor.confirmIssues(ThermoMessages.getString("States.errRemoveFromState")))
            return;

        // Sharing and removal are grouped in one outer batch. Sharing first makes each item, and
        // any missing parents, exist in the current state before it is removed from every other
        // state.
        model.beginEditBatch();
        try {
            shareToStates(items, currentState, Collections.singleton(currentState));
            Set<String> otherStates = model.getRoot().getExtantStates();
            // The current state is dropped from the targets so the items stay only there.
            otherStates.remove(currentState);
            removeFromStates(items, otherStates, false);
        } finally {
            model.endEditBatch();
        }
    }

    /**
     * Share the given item existing in sourceState into the set of targetStates.
     * @param item the item of interest
     * @param sourceState state that the item must start in
     * @param targetStates a set of states to ensure item is present in
     * @param allowChildrenToInherit whether children of the item may gain the newly added states
     */
    static private void shareToStates(IBaseMXMLItem item,
                        String sourceState, Set<String> targetStates, boolean allowChildrenToInherit) throws ModelEditException {
        assert item != null; assert targetStates != null;
        if (targetStates.isEmpty())
            return;
        assert sourceState != null; //required for determining properties and in some cases for moving instances
        // The resolved state is also what gets passed up to the parents.
        sourceState = ModelUtils.findStateWithItem(item, sourceState);
        IBaseMXMLItem parent = item.getParent();
        // Parents are shared first, recursively up the tree, and with inheritance off so the
        // item's siblings are not pulled into the new states.
        if ((parent != null) && !parent.getExtantStates().containsAll(targetStates)) {
            shareToStates(parent, sourceState, targetStates, false);
        }

        Set<String> extantStates = item.getExtantStates();
        // Only states the item lacks are shared. Example: extant {A,B} with targets {B,C} shares
        // into {C} alone.
        Set<String> toNewStates = new HashSet<String>(targetStates);
        toNewStates.removeAll(extantStates);
        item.shareToStates(sourceState, toNewStates, null);

        if (!allowChildrenToInherit && (item instanceof IInstanceHolder)) {
            //this item is now in the toNewStates, but its children are not
            //necessarily meant to be there.  Strip the new states from each
            //child so that they don't get moved into the states unnecessarily.
            Set<String> newExtantStates = item.getExtantStates();
            for (IInstance child : ((IInstanceHolder)item).getInstances()) {
                IBaseMXMLItem baseChild = (IBaseMXMLItem)child;
                Set<String> childExtantStates = baseChild.getIncludedStates(newExtantStates);
                // removeAll returns true only if the child gained one of the new states, so
                // setIncludedStates is called just for those children.
                boolean childInadvertentlyShared = childExtantStates.removeAll(toNewStates);
                if (childInadvertentlyShared) {
                    baseChild.setIncludedStates(childExtantStates, newExtantStates, true);
                }
            }
        }
    }

    static private void removeFromStates(IBaseMXMLItem item, Set<String> targetStates) throws ModelEditException {
        assert item != null; assert targetStates != null;
        // Example: extant {A,B,C} minus targets {B} gives {A,C}. Removing every extant state
        // passes an empty set.
        Set<String> extantStates = item.getExtantStates();
        extantStates.removeAll(targetStates);
        item.setIncludedStates(extantStates, null, true);
    }
}
