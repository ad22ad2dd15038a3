/*
 * Freezes layout constraints across view states before an edit and restores them afterwards. The
 * static findAffectedContainers methods choose, for each kind of edit, the top-level layout
 * containers whose constraints may change. These are direct children of the root, or the root
 * itself. beginOperation visits each requested state, maps the base containers to that state's
 * instances, and has ConstraintHeuristics save and remove their constraints, keeping one record
 * per state. endOperation visits the same states and restores each record. A batch opens on the
 * first begin and closes when the last record is restored, so every begin needs an end over the
 * same states, and both put back the state that was viewed when begin ran.
 */
package com.adobe.thermo.geometry;

import com.adobe.flexbuilder.designmodel.ModelEditException;
import com.adobe.flexbuilder.mxmlmodel.IBaseComponentInstance;
import com.adobe.flexbuilder.mxmlmodel.IBaseMXMLItem;
import com.adobe.flexbuilder.mxmlmodel.IComponentInstance;
import com.adobe.flexbuilder.mxmlmodel.IInstanceHolder;
import com.adobe.flexbuilder.mxmlmodel.IMXMLItem;
import com.adobe.flexbuilder.mxmlmodel.IMXMLModel;
import com.adobe.flexbuilder.mxmlmodel.ModelUtils;
import com.adobe.flexbuilder.mxmlmodel.states.IStatefulComponentInstance;
import com.adobe.flexbuilder.mxmlmodel.states.IStatefulMXMLModel;
import com.adobe.flexbuilder.util.CollectionsUtil;
import com.adobe.flexide.designitems.utils.ItemUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

//-----------------------------------------------------------------------
// CrossStateGeometry
//-----------------------------------------------------------------------

public class CrossStateGeometry
{
    //-------------------------------------------------------------------
    // CrossStateGeometry - State

    // true while inside a batch of beginOperation/endOperation calls
    private boolean                  isInBatch;
    /**
     * Saved records keyed by state name; the map is created when a batch opens and set to null
     * when it closes.
     */
    private Map<String, ConstraintHeuristics.ConstraintHeuristicsRecord> frozenConstraints;
    /**
     * Viewed state captured at the start of beginOperation; the state walks in both begin and end
     * set it back at their finish.
     */
    private String                             originalViewedState;

    //-------------------------------------------------------------------
    // CrossStateGeometry - Affected items

    /**
     * @param  insertionPositionParent the parent item of the insertion point.
     *   This parent could be the root, "before" in a Canvas, or a layout container.
     */
    public static List<IComponentInstance> findAffectedContainersForInsert(IBaseComponentInstance insertionPositionParent)
    {
        List<IComponentInstance> result = new ArrayList<IComponentInstance>();
        // For a constraint-container parent, all of its child instances are returned. Otherwise
        // the result is the single top-level container that encloses the parent, which is the root
        // itself when the parent is the root.
        if (ItemUtils.isConstraintContainer(insertionPositionParent))
        {
            result = ModelUtils.getChildInstances((IInstanceHolder) insertionPositionParent);
        }
        else
        {
            result.add(getTopLayoutContainer(insertionPositionParent));
        }

        return result;
    }

    public static List<IComponentInstance> findAffectedContainersForRemove(List<? extends IBaseMXMLItem> itemsBeingDeleted)
    {
        // Each deleted item's layout parent is lifted to its top-level container; an item directly
        // under the root therefore yields the root. The assert requires that no deleted item
        // appears among those containers.
        List<IComponentInstance> layoutParents = getUniqueTopLayoutParents(itemsBeingDeleted);

        assert (!containsAnyOf(layoutParents, itemsBeingDeleted));

        return layoutParents;
    }

    public static List<IComponentInstance> findAffectedContainersForReplacePre(IBaseComponentInstance insertionPositionParent, List<? extends IBaseMXMLItem> itemsBeingDeleted)
    {
        // Before the insertion there is no inserted item yet, so null is passed and nothing is
        // excluded.
        return findAffectedContainersForReplace(insertionPositionParent, null, itemsBeingDeleted);
    }


    public static List<IComponentInstance> findAffectedContainersForReplacePost(IBaseComponentInstance insertedItem,  List<? extends IBaseMXMLItem> itemsBeingDeleted)
    {
        // After the insertion the parent is taken from the inserted item's layout parent.
        IBaseComponentInstance insertedItemParent = (IBaseComponentInstance)ModelUtils.getLayoutParent(insertedItem);
        return findAffectedContainersForReplace(insertedItemParent, insertedItem, itemsBeingDeleted);
    }

    private static List<IComponentInstance> findAffectedContainersForReplace(IBaseComponentInstance insertionPositionParent, IBaseComponentInstance insertedItem, List<? extends IBaseMXMLItem> itemsBeingDeleted)
    {
        List<IComponentInstance> result = null;

        String asClass = insertionPositionParent.getAsClass();
        // When the parent's class is spark.components.Application, the move rules are used instead
        // of joining the remove and insert results.
        boolean doFast = asClass.equals("spark.components.Application");

        if (!doFast)
        {
            List<IComponentInstance> containersAffectedByRemove = findAffectedContainersForRemove(itemsBeingDeleted);
            List<IComponentInstance> containersAffectedByInsert = findAffectedContainersForInsert(insertionPositionParent);
            if (insertedItem != null)
                containersAffectedByInsert.remove(insertedItem);
            // The remove list is reused as the result. Each insert-side container that is not
            // being deleted and not already listed is appended, so no entry repeats.
            result = containersAffectedByRemove;
            for (IComponentInstance item: containersAffectedByInsert)
            {
                if (!itemsBeingDeleted.contains(item) && !result.contains(item))
                    result.add(item);
            }
        }
        else
        {
            result = findAffectedContainersForMove(itemsBeingDeleted, insertionPositionParent);
            if (insertedItem != null)
                result.remove(insertedItem);
        }

        return result;
    }
    
    public static List<IComponentInstance> findAffectedContainersForMove(List<? extends IBaseMXMLItem> itemsBeingMoved, IBaseComponentInstance insertionPos)
    {
        // Example: moving an item from one root-level group into another gives both groups, while
        // moving it within one group gives that group once.
        List<IComponentInstance> result = getUniqueTopLayoutParents(itemsBeingMoved);

        IComponentInstance insertionTopContainer = getTopLayoutContainer(insertionPos);
        if (!result.contains(insertionTopContainer))
            result.add(insertionTopContainer);

        assert (!containsAnyOf(result, itemsBeingMoved));
        
        return result;
    }
    /**
     * Same as a remove, plus, when includeItems is set, the edited items that sit directly under
     * the root.
     */
    public static List<? extends IComponentInstance> findAffectedContainersForEdit(List<? extends IBaseMXMLItem> baseItems, boolean includeItems)
    {
        List<IComponentInstance> result = findAffectedContainersForRemove(baseItems);

        maybeAddItemsToList(baseItems, result, includeItems);

        return result;
    }

    public static List<? extends IComponentInstance> findAffectedContainersForUnknownEdits(IStatefulMXMLModel model)
    {
        // Every child instance of the base root is returned, the widest set, for edits whose scope
        // is unknown.
        return ModelUtils.getChildInstances((IInstanceHolder) model.getBaseModel().getRoot());
    }

    public static List<? extends IStatefulComponentInstance> findAffectedContainersForSingleStateEdit(List<? extends IMXMLItem> stItems, boolean includeItems)
    {
        List<IComponentInstance> result = getUniqueTopLayoutParents(stItems);

        assert (!containsAnyOf(result, stItems));

        // add whatever we changed
        maybeAddItemsToList(stItems, result, includeItems);

        return CollectionsUtil.cast(result, IStatefulComponentInstance.class);
    }

    public static List<? extends IComponentInstance> findAffectedBaseContainersForSingleStateEdit(List<? extends IMXMLItem> baseItems, boolean includeItems)
    {
        List<IComponentInstance> result = getUniqueTopLayoutParents(baseItems);

        assert (!containsAnyOf(result, baseItems));

        // add whatever we changed
        maybeAddItemsToList(baseItems, result, includeItems);

        return result;
    }


    //-------------------------------------------------------------------
    // CrossStateGeometry -- Batch Begin/End

    public void beginOperation(final IStatefulMXMLModel stModel,
                               final List<? extends IComponentInstance> baseAffectedContainers,
                               GeometryHelperCache ghc)
        throws ModelEditException
    {
        // Convenience overload that visits the states returned by
        // ModelUtils.getStatesOfAnyVisualItem for the containers and uses this model's helper from
        // the cache.
        beginOperation(stModel, baseAffectedContainers, ModelUtils.getStatesOfAnyVisualItem(baseAffectedContainers), ghc.getGeometryHelper(stModel));
    }

    public void beginOperation(final IStatefulMXMLModel stModel,
                               final List<? extends IComponentInstance> baseAffectedContainers,
                               Set<String> statesToVisit, final IGeometryHelper gh)
        throws ModelEditException
    {
        final CrossStateGeometry cConstraintInfo = this;

        assert (!GeometryManager.isGeometryOperationInProgress(stModel));

        // The first call opens the batch, and later calls in the same batch add to its map.
        initIfNeeded();

        originalViewedState = ((IStatefulComponentInstance) stModel.getRoot()).getViewedState();

        ModelUtils.visitStates(
            stModel,
            statesToVisit,
            new ModelUtils.ISimpleStateVisitor()
            {
                public void visit(String state)
                    throws ModelEditException
                {
                    // Waits for the helper so that geometry reflects the state now being viewed
                    // before constraints are read.
                    gh.waitForUpdateComplete();

                    // Resolved again for each state, because each state has its own stateful
                    // instances for the same base containers.
                    List<IStatefulComponentInstance> statefulAffectedContainers = getStatefulComponentInstances(stModel, baseAffectedContainers);
                    cConstraintInfo.beginOperationPerState(stModel, statefulAffectedContainers, gh);
                }
            });

        ((IStatefulComponentInstance) stModel.getRoot()).setViewedState(originalViewedState);
    }

    //
    // state-specific part of beginOperation
    //
    public void beginOperationPerState(IStatefulMXMLModel model, List<? extends IStatefulComponentInstance> affectedContainers, IGeometryHelper gh)
        throws ModelEditException
    {
        assert (!GeometryManager.isGeometryOperationInProgress(model));

        initIfNeeded();

        // The current viewed state names the record; the assert forbids freezing the same state
        // twice in one batch.
        String state = ((IStatefulComponentInstance) model.getRoot()).getViewedState();

        assert (frozenConstraints.containsKey(state) == false);

        List<IComponentInstance> affectedConstrainables = getConstrainableItems(model, affectedContainers);
        // The returned record is what endOperationPerState later hands to restoreConstraints for
        // this same state.
        ConstraintHeuristics.ConstraintHeuristicsRecord dataForThisState = ConstraintHeuristics.saveAndRemoveConstraints(affectedConstrainables, gh);
        frozenConstraints.put(state, dataForThisState);
    }

    //-----------------------------------------------------------

    public void endOperation(final IStatefulMXMLModel stModel,
                             final List<? extends IComponentInstance> baseAffectedContainers,
                             GeometryHelperCache ghc)
        throws ModelEditException
    {
        endOperation(stModel, baseAffectedContainers, ModelUtils.getStatesOfAnyVisualItem(baseAffectedContainers), ghc.getGeometryHelper(stModel));
    }

    public void endOperation(final IStatefulMXMLModel stModel,
                             final List<? extends IComponentInstance> baseAffectedContainers,
                             Set<String> statesToVist, final IGeometryHelper gh)
        throws ModelEditException
    {
        final CrossStateGeometry cConstraintInfo = this;

        ModelUtils.visitStates(
            stModel,
            statesToVist,
            new ModelUtils.ISimpleStateVisitor()
            {
                public void visit(String state)
                    throws ModelEditException
                {
                    gh.waitForUpdateComplete();

                    List<IStatefulComponentInstance> statefulAffectedContainers =
                        getStatefulComponentInstances(stModel, baseAffectedContainers);
                    cConstraintInfo.endOperationPerState(stModel, statefulAffectedContainers, gh);
                }
            });

        ((IStatefulComponentInstance) stModel.getRoot()).setViewedState(originalViewedState);
        // Reports and resets the batch if any state still holds an unrestored record after the
        // walk.
        ensureEndedAllStates();
    }

    public void endOperationPerState(final IStatefulMXMLModel model,
                                     List<? extends IStatefulComponentInstance> affectedContainers,
                                     IGeometryHelper gh)
        throws ModelEditException
    {
        // Requires an open batch, and the assert below requires a record saved by
        // beginOperationPerState for the state now viewed.
        assert (isInBatch);
        assert (!GeometryManager.isGeometryOperationInProgress(model));

        List<IComponentInstance> affectedConstrainables =
            getConstrainableItems(model, affectedContainers);

        String state = ((IStatefulComponentInstance) model.getRoot()).getViewedState();
        ConstraintHeuristics.ConstraintHeuristicsRecord dataForThisState = frozenConstraints.get(state);
        assert (dataForThisState != null);

        ConstraintHeuristics.restoreConstraints(affectedConstrainables, dataForThisState, gh);
        // Dropping the record closes the batch once no state has one left.
        doneWithState(state);
    }

    /**
     * call to ensure that everything was properly terminated.
     */
    public void ensureEndedAllStates()
    {
        // Prints each state that still holds a record, resets the batch, then fails the assertion;
        // with assertions disabled only the printing and the reset take effect.
        if (isInBatch)
        {
            System.out.println("!!!! Geometry batch was not ended properly");
            for (String state: frozenConstraints.keySet())
                System.out.println("   Missed state: " + state);

            terminateBatch();
            assert (false);
        }
    }

    private void initIfNeeded()
        throws ModelEditException
    {
        if (!isInBatch)
        {
            isInBatch = true;
            // A fresh map is made for each batch, so records from an earlier batch cannot carry
            // over.
            frozenConstraints = new HashMap<String, ConstraintHeuristics.ConstraintHeuristicsRecord>();
        }
    }

    private void doneWithState(String state)
    {
        frozenConstraints.remove(state);

        if (frozenConstraints.size() == 0)
        {
            terminateBatch();
        }
    }

    private void terminateBatch()
    {
        isInBatch = false;
        frozenConstraints = null;
    }


    //-------------------------------------------------------------------
    // misc helpers


    private static void maybeAddItemsToList(List<? extends IMXMLItem> items,
                                            List<IComponentInstance> result,
                                            boolean includeItems)
    {
        // Nothing is added when includeItems is false or items is empty. Otherwise the root is
        // read from result's first entry, so result must not be empty.
        if (!includeItems || items.size() == 0)
            return;

        IMXMLItem root = result.get(0).getModel().getRoot();

        for (IMXMLItem item: items)
        {
            // Only component instances directly under the root are added.
            if (ModelUtils.getLayoutParent(item) == root)
            {
                if (item instanceof IComponentInstance)
                    result.add((IComponentInstance) item);
            }
        }
    }

    private static List<IComponentInstance> getConstrainableItems(IMXMLModel model, List<? extends IComponentInstance> components)
    {
        IMXMLItem root = model.getRoot();
        List<IComponentInstance> constrainableItems = new ArrayList<IComponentInstance>(components.size());
        for (IComponentInstance component : components)
        {
            // Null or nested components become null placeholders, so the output keeps the input's
            // length and order and callers can pair entries by index, as the assert checks.
            if ((component != null) && (ModelUtils.getLayoutParent(component) == root))
            {
                constrainableItems.add(component);
            }
            else
            {
                constrainableItems.add(null);
            }
        }
        assert(constrainableItems.size() == components.size());
        return constrainableItems;
    }

    private static boolean containsAnyOf(List<? extends IMXMLItem> items1, List<? extends IMXMLItem> items2)
    {
        for (IMXMLItem item: items2)
        {
            if (items1.indexOf(item) >= 0)
                return true;
        }

        return false;
    }

    public static List<IStatefulComponentInstance> getStatefulComponentInstances(IStatefulMXMLModel model,
                                                                                 List<? extends IComponentInstance> baseComponentInstances)
    {
        List<IComponentInstance> itemsInThisState =
            ModelUtils.getStatefulItems_NullOK(
                model, baseComponentInstances, IComponentInstance.class);

        List<IStatefulComponentInstance> result = CollectionsUtil.cast(itemsInThisState, IStatefulComponentInstance.class);

        // Requires one entry per base instance, keeping index alignment with
        // baseComponentInstances.
        assert (baseComponentInstances.size() == result.size());

        return result;
    }

    private static IComponentInstance getTopLayoutContainer(IMXMLItem item)
    {
        // The model root is cast to a component instance, so this requires that the root is one.
        IComponentInstance root = (IComponentInstance) item.getModel().getRoot();

        if (item == root)
            return root;

        IComponentInstance container;
        if (item instanceof IComponentInstance)
            container = (IComponentInstance) item;
        else
            container = ModelUtils.getLayoutParent(item);

        // Climbs layout parents until one is the root. Example: for a button in a panel in a group
        // under the root, this returns the group. It returns null if the chain ends without
        // reaching the root.
        while (container != null)
        {
            IComponentInstance parent = ModelUtils.getLayoutParent(container);
            if (parent == root)
                return container;

            container = parent;
        }

        return null;
    }

    private static List<IComponentInstance> getUniqueTopLayoutParents(List<? extends IMXMLItem> items)
    {
        List<IComponentInstance> layoutParents = new ArrayList<IComponentInstance>();
        for (IMXMLItem item: items)
        {
            // Starts from the item's layout parent. Duplicates are skipped, so the list keeps
            // first-seen order with no repeats.
            IComponentInstance layoutParent = ModelUtils.getLayoutParent(item);
            IComponentInstance topLayoutContainer = getTopLayoutContainer(layoutParent);
            if (!layoutParents.contains(topLayoutContainer))
                layoutParents.add(topLayoutContainer);
        }

        return layoutParents;
    }
}
