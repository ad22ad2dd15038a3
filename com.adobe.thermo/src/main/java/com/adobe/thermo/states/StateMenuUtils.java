package com.adobe.thermo.states;

import com.adobe.flexbuilder.mxmlmodel.IBaseComponentInstance;
import com.adobe.flexbuilder.mxmlmodel.IBaseMXMLItem;
import com.adobe.flexbuilder.mxmlmodel.IInstance;
import com.adobe.flexbuilder.mxmlmodel.IState;
import com.adobe.flexbuilder.mxmlmodel.states.IStatefulComponentInstance;
import com.adobe.flexbuilder.mxmlmodel.states.IStatefulMXMLModel;
import com.adobe.thermo.application.actions.IThermoMenuConstants;
import com.adobe.thermo.interfaces.NameUtilsInterface;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Utility for setting up UI affordances related to state sharing. Belongs to {@link StateSharingUtils} conceptually.
 */
public class StateMenuUtils {
    /**
     * One entry per state; include is enabled while some selected item is missing from the state,
     * exclude while at least one selected item is in it.
     */
    public static class MenuItemInfo {
        private MenuItemInfo(String stateName, String label, boolean enableInclude, boolean enableExclude) {
            this.stateName = stateName;
            this.label = label;
            this.enableInclude = enableInclude;
            this.enableExclude = enableExclude;
        }

        public String stateName;
        public String label;
        public boolean enableInclude;
        public boolean enableExclude;
    }

    public static class MenuInfo {
        private MenuInfo() {}

        /**
         * These defaults come back unchanged when there is no model or at most one state, so every
         * entry stays disabled.
         */
        public String currentState = null;
        public String currentStateOnlyLabel = IThermoMenuConstants.M_MODIFY_SHARETOCURRENT_LABEL;
        public boolean currentStateOnlyEnabled = false;
        public String allStateLabel = IThermoMenuConstants.M_MODIFY_SHARETOALL_LABEL;
        public boolean allStatesEnabled = false;
        public List<MenuItemInfo> statesInfo = new ArrayList<MenuItemInfo>();
    }

    /**
     * <code>getStateSharingMenuInfo()</code> returns an object describing what state menu entries within the
     * Modify menu should exist. The items are assumed to be contained in a single stateful model, as when they come
     * from a selection.
     *
     * <p>The result describes a plan and can be changed; mutating it has no effect on the design view.
     *
     * @param model the model the selected items are contained in
     * @param baseSelection items you want to know where they can be shared
     * @return the menu description; empty if there is no model or at most one state
     */
    public static MenuInfo getStateSharingMenuInfo(IStatefulMXMLModel model,
        List<? extends IInstance> baseSelection) {
        MenuInfo result = new MenuInfo();

        if (model == null) return result;
        List<IState> allStates = ((IBaseComponentInstance)model.getBaseModel().getRoot()).getStates();
        if (allStates.size() <= 1) {
            // no states besides the base state, nothing to share between
            return result;
        }
        result.currentState = ((IStatefulComponentInstance)model.getRoot()).getViewedState();
        // count how many of the selected items exist in each state
        Map<String, Integer> numItemsPerState = new HashMap<String, Integer>();
        for (IInstance item : baseSelection) {
            for (String state : ((IBaseMXMLItem)item).getExtantStates()) {
                if (!numItemsPerState.containsKey(state)) {
                    numItemsPerState.put(state, 1);
                } else {
                    numItemsPerState.put(state, numItemsPerState.get(state) + 1);
                }
            }
        }

        for (IState state : allStates) {
            String stateName = state.getStateName();
            Integer numItemsInThisState = numItemsPerState.get(stateName);
            if (numItemsInThisState == null) {
                numItemsInThisState = 0;
            }
            // Example: with 3 items selected and 2 present in this state, both add and remove are
            // enabled. An empty selection gives 0 < 0 and 0 > 0, so both stay false.
            boolean enableAdd = numItemsInThisState < baseSelection.size();
            boolean enableRemove = numItemsInThisState > 0;

            // The label is only for display; stateName stays the key that callers act on.
            String label = NameUtilsInterface.getInstance().friendlySkinStateName(state);
            result.statesInfo.add(new MenuItemInfo(stateName, label, enableAdd, enableRemove));

            if (enableAdd)
                result.allStatesEnabled = true;
            // "Current state only" has work to do if the viewed state lacks a selected item, or if
            // any other state still holds one.
            if (stateName.equals(result.currentState)) {
                if (enableAdd)
                    result.currentStateOnlyEnabled = true;
            } else {
                if (enableRemove)
                    // it's possible a state qualifies for both add and remove, for example when selection
                    // originally in 2 states and another element is added in only one of them
                    // so we must not assume add/remove are exclusive.
                    result.currentStateOnlyEnabled = true;
            }
        }

        return result;
    }
}
