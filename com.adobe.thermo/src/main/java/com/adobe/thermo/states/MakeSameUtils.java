package com.adobe.thermo.states;

import com.adobe.flexbuilder.designmodel.ModelEditException;
import com.adobe.flexbuilder.mxmlmodel.IArray;
import com.adobe.flexbuilder.mxmlmodel.IBaseComponentInstance;
import com.adobe.flexbuilder.mxmlmodel.IBaseMXMLItem;
import com.adobe.flexbuilder.mxmlmodel.IBaseMXMLModel;
import com.adobe.flexbuilder.mxmlmodel.IComponentInstance;
import com.adobe.flexbuilder.mxmlmodel.IInstance;
import com.adobe.flexbuilder.mxmlmodel.IInstanceHolder;
import com.adobe.flexbuilder.mxmlmodel.IMXMLItem;
import com.adobe.flexbuilder.mxmlmodel.IMXMLProperty;
import com.adobe.flexbuilder.mxmlmodel.IState;
import com.adobe.flexbuilder.mxmlmodel.states.IStatefulComponentInstance;
import com.adobe.flexbuilder.mxmlmodel.states.IStatefulMXMLModel;
import com.adobe.flexbuilder.mxmlmodel.states.StatefulMXMLModelFactory;
import com.adobe.flexbuilder.util.logging.GlobalLog;
import com.adobe.thermo.ThermoMessages;
import com.adobe.thermo.UI;
import com.adobe.thermo.artboard.ArtBoardPart;
import com.adobe.thermo.core.workspace.DesignVisibility;
import com.adobe.thermo.geometry.DocumentEditWrapper;
import com.adobe.thermo.geometry.GeometryBatch;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Helpers that copy an item's settings in the viewed state to its other states, and that check
 * whether items differ across states.
 */
public class MakeSameUtils
{
    /**
     * UI updates stay held for the whole operation and are released even if it throws.
     */
    public static void makeSameAcrossStates (IStatefulMXMLModel model, List<? extends IInstance> items)
    {
        UI.holdUpdates();
        try
        {
            doMakeSameAcrossStates(model, items);
        }
        finally
        {
            UI.releaseUpdates();
        }
    }
    
    /**
     * Records each item's eyeball value in every other state, asks the user to confirm binding
     * issues, re-applies state inclusion, then writes the recorded eyeball values back state by
     * state.
     */
    public static void doMakeSameAcrossStates (IStatefulMXMLModel model, List<? extends IInstance> items)
    {
    	GlobalLog.logT(1024, 0, "start makeSameAcrossStates");
    	
        assert model != null;
        assert items != null;
        
        String viewedState = ((IStatefulComponentInstance) model.getRoot()).getViewedState();
        
        IBaseMXMLModel baseModel = model.getBaseModel();
        IStatefulMXMLModel tempModel = StatefulMXMLModelFactory.getStatefulModel(baseModel); 
        List<IState> states = ((IBaseComponentInstance) baseModel.getRoot()).getStates();
        // Indexed by [position in states][position in items]. Slots for the viewed state or for
        // items missing in a state are never written and stay false.
        boolean[][] visibility = new boolean[states.size()][items.size()];
        int stateI, itemI;
        
        // Collects data bindings on the selected items that are not in the viewed state, so they
        // can be listed for the user before anything is edited.
        DataBindingVisitor visitor = new DataBindingVisitor(
            new DataBindingVisitor.BindingNotInState(viewedState));
        
        // First pass, gather Eyeball settings. Showing the user details of
        //    databinding that won't be moved.
        stateI = 0;
        for (IState state : states)
        {
            // No need to do anything for the current state. We want to 
            //    just ensure that all other states have the same settings for items
            //    as in the current state.
            if (!state.getStateName().equals(viewedState))
            {
                // set tempModel to the current state so we can query "this" item
                //    to get their baseitem
                ((IStatefulComponentInstance) tempModel.getRoot()).setViewedState(state.getStateName());
                
                // itemI must advance for every item, skipped or not, so both passes address the
                // same slot.
                itemI = 0;
                for (IMXMLItem item : items)
                {
                    // Null when the item does not exist in this state; its slot is left false.
                    IMXMLItem stateItem = tempModel.getStatefulItem(model.getBaseItem(item));
                    
                    if (stateItem != null)
                    {
                        visitor.visit(model.getBaseItem(item));
                        visibility[stateI][itemI] = DesignVisibility.getEyeball((IComponentInstance) stateItem);
                    }
                    itemI++;
                }
            }
            // Advanced for the viewed state as well, so rows stay aligned with positions in
            // states.
            stateI++;
        }
        
        // Cancelling returns before the edit wrapper is begun, so nothing has been changed.
        if (!visitor.confirmIssues(ThermoMessages.getString("States.errMakeSameTitle")))
            return;
        
        DocumentEditWrapper documentEditWrapper = DocumentEditWrapper.beginForStatefulItems(tempModel, items, GeometryBatch.States.all, "Make Same Across States", DocumentEditWrapper.UIUpdates.normal);
        
        try
        {
            // Go ahead and make sure all items are visible in all states first
            //    this has to happen before we try changing the eyeball values
            tempModel.beginEditBatch();
            try
            {
                for (IMXMLItem item : items)
                {
                    IBaseMXMLItem baseItem = model.getBaseItem(item);
                    Set<String> itemExtantStates = baseItem.getExtantStates();
                    
                    // Items that do not exist in the viewed state are left untouched.
                    if (itemExtantStates.contains(viewedState))
                    {
                        // The item is first narrowed to the viewed state and then widened back to
                        // its extant states. The eyeball values this can change are restored from
                        // the first pass below.
                        baseItem.setIncludedStates(Collections.singleton(viewedState), null, true);
                        baseItem.setIncludedStates(itemExtantStates, null, true);
                        
                    }
                }
            }
            finally
            {
                tempModel.endEditBatch();
            }
            
            // Then go for the eyeball values.
            stateI = 0;
            for (IState state : states)
            {
                // No need to do anything for the current state. We want to 
                //    just ensure that all other states have the same settings for items
                //    as in the current state.
                if (!state.getStateName().equals(viewedState))
                {
                    // set tempModel to the current state so we can query "this" item
                    //    to get their baseitem & edit the new tempModel
                    ((IStatefulComponentInstance) tempModel.getRoot()).setViewedState(state.getStateName());
                    
                    tempModel.beginEditBatch();
                    try
                    {
                        // Same indexing as the first pass, so visibility[stateI][itemI] refers to
                        // the same item.
                        itemI = 0;
                        for (IMXMLItem item : items)
                        {
                            IMXMLItem stateItem = tempModel.getStatefulItem(model.getBaseItem(item));
                            
                            if (stateItem != null)
                            {
                                // set the eyeball value that was sitting in this state for this item
                                DesignVisibility.setEyeball((IComponentInstance)stateItem, visibility[stateI][itemI]);
                            }
                            itemI++;
                        }
                    }
                    finally
                    {
                        tempModel.endEditBatch();
                    }                       
                    
                    // Runs while tempModel is still viewing this state, so groups are normalized
                    // once per edited state.
                    documentEditWrapper.geometryHelper().normalizeGroupsInCurrentState();
                }
                
                stateI++;
            }
        }
        catch (ModelEditException ex)
        {
            // Only logged; the finally block still ends the edit and notifies the art board.
            GlobalLog.logFatal("makeSameAcrossStates() got ModelEditException", ex);
        }
        finally
        {
            // Groups were already normalized per state in the loop, so they are not normalized
            // again here.
            documentEditWrapper.end(GeometryBatch.NormalizeGroups.no);
            
            // Called even when the edit failed.
            ArtBoardPart.getCurrentInstance().makeSameAcrossStates(items);
        }
        
        // Not reached when the user cancels or when an exception other than ModelEditException
        // escapes.
        GlobalLog.logT(1024, 0, "end makeSameAcrossStates");
    }
    
    /**
     * returns true if an item has a direct (not part of an extant sub state) difference between states
     * @param item An item part of the currentModel
     */
    public static boolean hasStateDiffs(IInstance item) {
        // Only component instances are checked; any other base item reports no diffs.
        IBaseMXMLItem baseItem = StatefulMXMLModelFactory.getBaseItem(item);
        if (baseItem instanceof IBaseComponentInstance) {
            // Differences in "visible" do not count here. The parent set is null, so the item's
            // own inclusion is not checked.
            if (hasDirectOrExtanceDiffs(baseItem, null, Collections.singleton("visible")))
                return true;
        }
        
        return false;
    }
    
    /**
     * Returns true if a group has state diffs on one or more of its children,
     * or a child that is not included in all of the group's extant states.
     * @param group a Spark group
     */
    public static boolean hasChildrenWithStateDiffs(IInstance group) {
        // These are only assertions. With assertions off, a non-holder fails at the cast below.
        assert group instanceof IInstanceHolder;
        assert group.isInstanceOf("spark.components.Group");
        IBaseMXMLItem baseGroup = StatefulMXMLModelFactory.getBaseItem(group);
        Set<String> groupExtantStates = baseGroup.getExtantStates();
        List<? extends IInstance> baseGroupChildren = ((IInstanceHolder)baseGroup).getInstances();
        for (IInstance baseChild : baseGroupChildren) {
            // Each child is checked against the group's extant states, so a child missing from any
            // of them counts as a diff.
            if (hasDirectOrExtanceDiffs(baseChild, groupExtantStates, null))
                return true;
        }
        return false;
    }
    
    /**
     * Returns true if the item or one of its non-visual children differs across states,
     * or is not included in all of the parent's extant states.
     * @param propsToIgnore The properties in this set are ignored and not considered as properties that differ across states
     */
    private static boolean hasDirectOrExtanceDiffs(IMXMLItem item, Set<String> parentExtantStates, Set<String> propsToIgnore) {
        if (item instanceof IBaseComponentInstance) {
            IBaseComponentInstance itemAsType = (IBaseComponentInstance)item;
            Set<String> itemExtantStates = null;
            if (parentExtantStates != null) {
                // Inclusion is only compared within the parent's extant states. Missing any one of
                // them counts as a diff.
                itemExtantStates = itemAsType.getIncludedStates(parentExtantStates);
                if (!itemExtantStates.containsAll(parentExtantStates))
                    return true;
            }
            Set<String> stateSpecificProps = itemAsType.findPropertiesThatDifferAcrossExtantStates();
            if (propsToIgnore != null)
                stateSpecificProps.removeAll(propsToIgnore);
            if (!stateSpecificProps.isEmpty())
                return true;
            // With no parent set given, non-visual children are compared against this item's own
            // extant states.
            itemExtantStates = itemExtantStates == null ? itemAsType.getExtantStates() : itemExtantStates;
            for (IMXMLProperty prop : itemAsType.getProperties())
            {
                Object value = prop.getValue();
                if (value instanceof IMXMLItem) {
                    if (value instanceof IArray) {
                        Iterator iterator = ((IArray)value).iterator();
                        while (iterator.hasNext()) {
                            IMXMLItem child = (IMXMLItem)iterator.next();
                            // Visual children are skipped; only non-visual values are searched,
                            // with the same ignored properties.
                            if (!isVisualComponent(child) && hasDirectOrExtanceDiffs(child, itemExtantStates, propsToIgnore))
                                return true;
                        }
                    }
                    else {
                        if (!isVisualComponent(value) && hasDirectOrExtanceDiffs((IMXMLItem)value, itemExtantStates, propsToIgnore))
                            return true;
                    }
                }
            }
        }
        return false;
    }
    
    /**
     * True only for component instances that report themselves as visual.
     */
    private static boolean isVisualComponent(Object object) {
        if (object instanceof IComponentInstance && ((IComponentInstance)object).isVisual()) {
            return true;
        }
        return false;
    }

}
