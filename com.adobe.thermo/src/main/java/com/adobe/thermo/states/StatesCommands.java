package com.adobe.thermo.states;

import com.adobe.flexbuilder.designmodel.ModelEditException;
import com.adobe.flexbuilder.mxmlmodel.IBaseComponentInstance;
import com.adobe.flexbuilder.mxmlmodel.IBaseMXMLModel;
import com.adobe.flexbuilder.mxmlmodel.IMXMLProperty;
import com.adobe.flexbuilder.mxmlmodel.IState;
import com.adobe.flexbuilder.mxmlmodel.ITransition;
import com.adobe.flexbuilder.mxmlmodel.ModelUtils;
import com.adobe.flexbuilder.mxmlmodel.states.IStatefulComponentInstance;
import com.adobe.flexbuilder.mxmlmodel.states.IStatefulMXMLModel;
import com.adobe.flexbuilder.util.CollectionsUtil;
import com.adobe.flexbuilder.util.IXMLConstants;
import com.adobe.flexbuilder.util.MXMLUtil;
import com.adobe.flexide.designitems.surface.DesignSurface;
import com.adobe.thermo.ThermoMessages;
import com.adobe.thermo.artboard.ArtBoardPart;
import com.adobe.thermo.chrome.ThermoPanelChrome;
import com.adobe.thermo.core.Command;
import com.adobe.thermo.core.RemoteFunction;
import com.adobe.thermo.core.Synchronous;
import com.adobe.thermo.core.flashviews.FlexAlert;
import com.adobe.thermo.core.importrepair.ImportRepairToken;
import com.adobe.thermo.core.menus.ContextMenu;
import com.adobe.thermo.core.remoteobject.IRemoteObjectImplementation;
import com.adobe.thermo.geometry.GeometryManager;
import com.adobe.thermo.modelmanipulation.ProjectFixer;
import com.adobe.thermo.models.UIModel;
import com.adobe.thermo.timeline.TimelineModel;
import com.adobe.thermo.timeline.TransitionManager;
import com.adobe.thermo.undo.ThermoUndoSystem;
import com.adobe.thermo.utils.NameUtils;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.MenuItem;

/**
 * Interface between the Flash-based States panel in Flash Builder and the
 * underlying code in this plugin.
 */
public class StatesCommands implements IRemoteObjectImplementation {
    /**
     * Created once in the static initializer, and the constructor is private, so getInstance
     * always returns this one object. Every flag below is therefore shared by all callers for the
     * life of the class.
     */
    private static StatesCommands _instance;
    /**
     * When true, checkStateCap, doAddState and doDuplicateState all skip the MAX_STATES limit.
     */
    public boolean unlimitedStates = false;
    /**
     * The checks use size() >= MAX_STATES, so a 20th state can still be added but a 21st cannot.
     */
    public static final int MAX_STATES = 20;
    private static final String STATE_NAME_PREFIX = "State";
    private static final String KEY_DUMMY_STATE_NAME = "dummyStateName";
    private static final String KEY_STATES_COLORS = "stateColors";
    private boolean enableStateColors = true;
    /**
     * Because the instance is a singleton, the timeline panel is auto-opened at most once per
     * session.
     */
    private boolean haveAutoOpenedTimelinePanel = false;

    /** Set true only when we have scheduled a warning dialog. */
    private boolean haveScheduledStatesCapDialog = false;
    static {
        _instance = new StatesCommands();
    }

    public static StatesCommands getInstance() {
        return _instance;
    }

    private StatesCommands() {
    }

    //----------------------------------------------------------
    //
    // Public methods - callable from Flex or Java.
    // Return objects are objects that are supported by the Flex-Java bridge:
    // (a subset of Java objects are usable in Flex and vice versa.)
    //
    //----------------------------------------------------------

    /**
     * Sets the view state displayed for the current root.<br>
     * This state must be already defined on the model; if it has not been defined it will
     * not appear on the UI. To define a view state use addState or duplicateState first.
     */
    @Command @RemoteFunction("stateName")
    public void setCurrentState(String stateName) {
        // With no stateful root this is a no-op, unlike getCurrentState, which dereferences the
        // root directly.
        IStatefulComponentInstance root = UIModel.getInstance().getCurrentStatefulRoot();

        if (root != null) {
            setViewedState(stateName, root);
        }
    }

    /**
     * Sets the viewed state known by root. Any deferred operations of the
     * on-screen design surface for the root's model are flushed first.
     */
    private void setViewedState(String stateName, IStatefulComponentInstance root) {
        // Order matters here: deferred surface work is flushed before the viewed state changes,
        // and bounds are fixed up afterwards. The art board is assumed to exist. When no on-screen
        // surface exists for the model, the flush is skipped.
        ArtBoardPart artBoard = ArtBoardPart.getCurrentInstance();
        DesignSurface surface = artBoard.getOnscreenSurfaceForModel(root.getModel());
        if (surface != null){
            surface.flushDeferredOperations();
        }
        
        root.setViewedState(stateName);

        // Fix up component bounds for the newly viewed state.
        GeometryManager.fixupComponentBounds(root);
    }

    /**
     * Returns the view state displayed for the current root.
     */
    @Synchronous @RemoteFunction
    public String getCurrentState() {
        // This throws NullPointerException when there is no current stateful root.
        return UIModel.getInstance().getCurrentStatefulRoot().getViewedState();
    }

    /**
     * Returns true if a new state can be added. If not, show an error to the
     * user. This function must be called on the UI thread.
     */
    @RemoteFunction @Synchronous
    public boolean checkStateCap() {
        // The count comes from the base root's states, the same list that doAddState and
        // doDuplicateState check.
        if (!this.unlimitedStates && UIModel.getInstance().getCurrentBaseRoot().getStates().size() >= MAX_STATES) {

            // Repeated refusals while a dialog is still queued add no second dialog. The flag is
            // cleared once showModal returns, so a later refusal can warn again.
            if (!this.haveScheduledStatesCapDialog) {
                this.haveScheduledStatesCapDialog = true;

                // Display.getCurrent() is null off the UI thread, hence the UI-thread requirement.
                // asyncExec lets this synchronous call return false before the dialog appears.
                Display.getCurrent().asyncExec(new Runnable() {
                    public void run() {
                        new FlexAlert(ThermoMessages.getString("States.errTooManyStatesTitle"), //$NON-NLS-1$
                                ThermoMessages.format("States.errTooManyStatesMsg", MAX_STATES), //$NON-NLS-1$
                                FlexAlert.DismisserSet.OK).showModal();
                        StatesCommands.this.haveScheduledStatesCapDialog = false;
                    }
                });
            }

            return false;
        }
        else {
            return true;
        }
    }

    /**
     * Adds a new state to the model and selects it, taking care to preserve any
     * virtual/hidden states, see 
     * {@code getUnitTestingVirtualStatesInfo} and 
     * {@code reifyDummyState}.
     * @param
     *   virtualStatesInfo - always required; may be Collections.emptyMap() if it makes sense to do so. 
     *   newStateName - if empty, one will be automatically generated; if invalid, no state is added. 
     */
    @Command @RemoteFunction("virtualStatesInfo,newStateName")
    public void addState(Map<String, Object> virtualStatesInfo, String newStateName) throws ModelEditException {
        // The assertion is only active when assertions are enabled. A null map would otherwise
        // fail later inside getDummyStateName.
        assert(virtualStatesInfo != null);
        // The model edit and the selection change form one undo step. The transaction is closed in
        // finally so begin and end stay balanced if an edit throws.
        ThermoUndoSystem.getInstance().beginUndoTransaction("addState");
        try {
            newStateName = doAddState(virtualStatesInfo, newStateName);

            // A null name means the cap was hit or the name was invalid. In that case nothing is
            // selected and the timeline is not opened.
            if (newStateName != null) {
                // Select the new state.
                setViewedState(newStateName, UIModel.getInstance().getCurrentStatefulRoot());

                autoOpenTimelinePanel();
            }
        }
        finally {
            ThermoUndoSystem.getInstance().endUndoTransaction();
        }
    }

    /**
     * Adds a new state to the model as a copy of the given state and selects
     * it, taking care to preserve any virtual/hidden states, see 
     * {@code getUnitTestingVirtualStatesInfo} and {@code reifyDummyState}.
     * @param
     *   virtualStatesInfo - always required; may be Collections.emptyMap() if it makes sense to do so. 
     *   newStateName - optional; if not provided, one will be automatically generated; if invalid, no state is added. 
     *   oldStateName - optional; the first state is used if not provided.
     */
    @Command @RemoteFunction("virtualStatesInfo,newStateName,oldStateName")
    public void duplicateState(Map<String, Object> virtualStatesInfo, String newStateName, String oldStateName) throws ModelEditException {
        assert(virtualStatesInfo != null);

        ThermoUndoSystem.getInstance().beginUndoTransaction("duplicateState");

        try {
            // Note the argument order: doDuplicateState takes the source state before the new
            // name.
            newStateName = doDuplicateState(virtualStatesInfo, oldStateName, newStateName);

            if (newStateName != null) {
                // Select the new state.
                setViewedState(newStateName, UIModel.getInstance().getCurrentStatefulRoot());

                
                autoOpenTimelinePanel();
            }
        }
        finally {
            ThermoUndoSystem.getInstance().endUndoTransaction();
        }
    }

    /**
     * Removes the given state from the model, taking care to preserve any
     * virtual/hidden states, see 
     * {@code getUnitTestingVirtualStatesInfo} and {@code reifyDummyState}.
     * @param
     *   virtualStatesInfo - always required; may be Collections.emptyMap() if it makes sense to do so. 
     *   stateName - the state to remove; nothing is done if no such state exists.
     */
    @Command @RemoteFunction("virtualStatesInfo,stateName")
    public void removeState(Map<String, Object> virtualStatesInfo, String stateName) throws Exception {
        assert(virtualStatesInfo != null);

        IBaseComponentInstance baseRoot = UIModel.getInstance().getCurrentBaseRoot();
        IBaseMXMLModel model = baseRoot.getModel();

        // Both the viewed flag and the index are captured before removal, because both change once
        // the state is gone. If the state is missing, the index is -1 but is never used, since the
        // method returns below.
        boolean wasViewed = isViewedState(stateName);
        int deletedIdx = baseRoot.getStates().indexOf(baseRoot.getState(stateName));

        IState stateToDelete = baseRoot.getState(stateName);

        if (stateToDelete == null) {
            return;
        }

        // A null token aborts the removal with no model change.
        ImportRepairToken token = ProjectFixer.getInstance().confirmDeletion(model, stateToDelete);

        if (token == null) {
            return;
        }

        // The token is repaired in the outermost finally, so repair runs after the undo
        // transaction closes, even if removal throws.
        try {
            ThermoUndoSystem.getInstance().beginUndoTransaction("removeState");

            try {
                model.beginEditBatch();

                try {
                    // Colors are reified while the doomed state still exists. reifyStateColors
                    // pairs the color list with the states index for index and asserts that their
                    // sizes match.
                    reifyStateColors(getStateColors(virtualStatesInfo));

                    // Transitions for the state are deleted only when removal actually succeeded.
                    if (baseRoot.removeState(stateName)) {
                        TransitionManager.deleteTransitionsForState(stateName);
                    }
                }
                finally {
                    model.endEditBatch();
                }

                // The project fixer is notified after the edit batch closes. A null new name marks
                // a deletion.
                ProjectFixer.getInstance().handleChange(ProjectFixer.getStateChange(baseRoot.getModel(), stateName, null));

                if (wasViewed && baseRoot.getStates().size() > 0) {
                    // Viewing moves to the state before the deleted one. With A,B,C, deleting B
                    // (index 1) views A, and deleting A (index 0) views index max(0,-1)=0, which
                    // is now B.
                    String newCurrentState = ((IState)baseRoot.getStates().get(Math.max(0, deletedIdx-1))).getStateName();
                    setViewedState(newCurrentState, UIModel.getInstance().getCurrentStatefulRoot());
                }
            }
            finally {
                ThermoUndoSystem.getInstance().endUndoTransaction();
            }
        }
        finally {
            token.repair();
        }
    }

    /**
     * Renames the given state from the model, taking care to preserve any
     * virtual/hidden states, see 
     * {@code getUnitTestingVirtualStatesInfo} and {@code reifyDummyState}.
     * 
     * This is permitted in the case where oldName has the empty string; the old state
     * will be assumed to be the first state. If no states exist, oldName may be <b>null</b>.
     * 
     * If newName is not a valid state name or already used by another state in the model,
     * this method does nothing. 
     * 
     * @param
     *   virtualStatesInfo - always required; may be Collections.emptyMap() if it makes sense to do so. 
     *   oldName - optional; the first state is used if it is null or empty.
     *   newName - required; must not be null.
     */
    @Command @RemoteFunction("virtualStatesInfo,oldName,newName")
    public void renameState(Map<String, Object> virtualStatesInfo, String oldName, String newName) throws Exception {
        assert(virtualStatesInfo != null);
        assert(newName != null);

        // The name check also rejects names already in use, so renaming a state to its own name
        // does nothing.
        if (!isValidStateName(newName)) {
            return;
        }

        boolean wasViewed = isViewedState(oldName);
        IBaseComponentInstance baseRoot = UIModel.getInstance().getCurrentBaseRoot();
        IBaseMXMLModel model = baseRoot.getModel();
        // The selected transition is read before the rename, while it still refers to oldName.
        ITransition selectedTransitionBefore = TransitionManager.getInstance().getSelectionManager().getSelectedTransition();

        assert(oldName != null || baseRoot.getStates().size() == 0);
        ThermoUndoSystem.getInstance().beginUndoTransaction("renameState");

        try {
            model.beginEditBatch();

            try {
                // The dummy is reified first so that get(0) below finds a state even when the
                // model had none.
                reifyDummyState(getDummyStateName(virtualStatesInfo));

                if (oldName == null || oldName.length() == 0) {
                    oldName = ((IState)baseRoot.getStates().get(0)).getStateName();
                }

                baseRoot.renameState(oldName, newName);
            }
            finally {
                model.endEditBatch();
            }

            // Update timeline selection.
            if (selectedTransitionBefore != null) {
                String fromState = null;
                String toState = null;

                // Only the end that matched oldName is renamed. If neither end matched, the
                // timeline selection is left unchanged.
                if (oldName.equals(selectedTransitionBefore.getFromState())) {
                    fromState = newName;
                    toState = selectedTransitionBefore.getToState();
                }
                else if (oldName.equals(selectedTransitionBefore.getToState())) {
                    fromState = selectedTransitionBefore.getFromState();
                    toState = newName;
                }

                if (fromState != null && toState != null) {
                    TimelineModel.getInstance().setSelectedTransitionByStateName(fromState, toState);
                }
            }

            // Notify the project fixer and update the viewed state if necessary.
            ProjectFixer.getInstance().handleChange(ProjectFixer.getStateChange(baseRoot.getModel(), oldName, newName));

            IStatefulComponentInstance root = UIModel.getInstance().getCurrentStatefulRoot();

            // The viewed state is updated directly, without the flush and bounds fixup that
            // setViewedState performs.
            if (wasViewed && root != null) {
                root.setViewedState(newName);
            }
        }
        finally {
            ThermoUndoSystem.getInstance().endUndoTransaction();
        }
    }

    /**
     * If there are no real states in the model, creates a new one with the
     * given name.
     */
    @Command @RemoteFunction("dummyStateName")
    public void reifyDummyState(String dummyStateName) throws ModelEditException {
        IBaseComponentInstance baseRoot = UIModel.getInstance().getCurrentBaseRoot();
        // Either states already exist or a non-empty dummy name must be supplied.
        assert(baseRoot.getStates().size() != 0 || (dummyStateName != null && dummyStateName.length() > 0));

        // A null or empty name, or any existing state, makes this a no-op, so calling it before
        // every edit is harmless.
        if (dummyStateName != null && dummyStateName.length() > 0) {
            List<IState> states = baseRoot.getStates();

            if (states.size() == 0) {
                baseRoot.newState(dummyStateName, null);
            }
        }
    }

    /**
     * Sets the given state to be the default state.
     */
    @Command @RemoteFunction("stateName")
    public void setAsDefaultState(String stateName) throws ModelEditException {
        IBaseComponentInstance baseRoot = UIModel.getInstance().getCurrentBaseRoot();
        // The first state is the default when no currentState property is set, so making it
        // default removes the property. An unknown name gives index -1 and changes nothing.
        int stateIdx = baseRoot.getStates().indexOf(baseRoot.getState(stateName));

        if (stateIdx == 0) {
            IMXMLProperty currentState = baseRoot.getProperty("currentState"); //$NON-NLS-1$
            
            if (currentState != null) {
                currentState.remove();
            }
        }
        else if (stateIdx > 0) {
            baseRoot.setProperty("currentState", stateName); //$NON-NLS-1$
        }
    }

    /**
     * Returns true if the given string is a valid state name for the current
     * project. This includes checking for conflicts with existing state names
     * and with other language-specific naming conventions.
     */
    @RemoteFunction @Synchronous
    public boolean isValidStateName(String name) {
        // Both the syntax rules and uniqueness within the current base root must hold.
        if (ModelUtils.isValidStateName(name)
            && UIModel.getInstance().getCurrentBaseRoot().getState(name) == null) {
            return true;
        }
        else {
            return false;
        }
    }

    /**
     * Invokes the context menu for the overview states panel, as well as the
     * context menu for a single state object, if one is given.
     * @param <code>virtualStatesInfo</code> See {@code getUnitTestingVirtualStatesInfo}.
     * @param <code>x, y</code> indicate where to show the menu, relative to the overview state panel.
     */
    @RemoteFunction
    public void stateContextMenu(Map<String, Object> virtualStatesInfo, double x, double y, final String stateName) {
        assert(virtualStatesInfo != null);

        final IStatefulMXMLModel model = UIModel.getInstance().getCurrentMXMLModel();
        // In models with a host component class, or with an ItemRenderer root, the menu items are
        // still shown but disabled.
        boolean canEditStates = ModelUtils.getHostComponentClass(model) == null &&
             !(model.getRoot().isInstanceOf("spark.components.supportClasses.ItemRenderer"));

        ContextMenu.Listener listener = new ContextMenu.Listener() {
            @Override
            public void itemSelected(String commandStr, MenuItem item) throws Exception {
                // The command strings are the enum names registered in addItem below. Any other
                // string makes valueOf throw IllegalArgumentException.
                StateMenuCommands command = StateMenuCommands.valueOf(commandStr);

                if (command == StateMenuCommands.addEmptyState) {
                    // The cap is re-checked when the item is chosen, not when the menu is built.
                    if (checkStateCap()) {
                        // An empty name makes doAddState generate a unique one.
                        addState(virtualStatesInfo, IXMLConstants.emptyString);
                    }
                }
                else if (command == StateMenuCommands.duplicateState) {
                    if (checkStateCap()) {
                        duplicateState(virtualStatesInfo, IXMLConstants.emptyString, stateName);
                    }
                }
                else if (command == StateMenuCommands.deleteState) {
                    removeState(virtualStatesInfo, stateName);
                }
                else if (command == StateMenuCommands.setAsDefault) {
                    setAsDefaultState(stateName);
                }
            }
        };

        ContextMenu menu = new ContextMenu(listener);
        MenuItem item = null;

        // Without a state name, only the New State item appears.
        if (stateName != null) {
            item = menu.addItem(ThermoMessages.getString("States.mnuDuplicateState"), StateMenuCommands.duplicateState.name()); //$NON-NLS-1$
            item.setEnabled(canEditStates);
        }

        item = menu.addItem(ThermoMessages.getString("States.mnuNewState"), StateMenuCommands.addEmptyState.name()); //$NON-NLS-1$
        item.setEnabled(canEditStates);

        if (stateName != null) {
            IBaseComponentInstance baseRoot = UIModel.getInstance().getCurrentBaseRoot();
            IState state = baseRoot.getState(stateName);

            // Delete is offered only when more than one state exists, so the menu cannot remove
            // the last state.
            if (baseRoot.getStates().size() > 1) {
                item = menu.addItem(ThermoMessages.getString("States.mnuDeleteState"), StateMenuCommands.deleteState.name()); //$NON-NLS-1$
                item.setEnabled(canEditStates);
            }

            // Set as Default is hidden for the state getDefaultState already returns.
            if (state != getDefaultState(baseRoot)) {
                menu.addSeparator();

                item = menu.addItem(ThermoMessages.getString("States.mnuSetAsDefault"), StateMenuCommands.setAsDefault.name()); //$NON-NLS-1$
                item.setEnabled(canEditStates);
            }
        }

        // The fractional part of the coordinates is truncated.
        menu.show((int)x, (int)y);
    }

    //----------------------------------------------------------
    //
    // Public Java methods; callable from Java only.
    //
    //----------------------------------------------------------

    /**
     * Returns a map containing the values which the .SWF UI uses for "virtual
     * states", to be passed to some of the remotely callable methods.<br>
     * 
     * @return in Flash, the values in the map are: <code>
     * {getDummyStateName() : name of a state in the given root model}
     * 
     * For Java unit tests, these stand in for the values the .SWF UI would otherwise supply.
     * @see {@link StatesCommands#reifyDummyState(String)}
     */
    public Map<String, Object> getUnitTestingVirtualStatesInfo() {
        // The map is immutable and has no colors key. getStateColors therefore yields null, and
        // reifyStateColors does nothing with it.
        return Collections.singletonMap(
                        KEY_DUMMY_STATE_NAME, "Page1" //$NON-NLS-1$
        );
    }

    /**
     * Turns on or off the concept of state colors which are private properties
     * in the MXML, so that we don't have to worry about them in plain Flex
     * projects.
     */
    public void setEnableStateColors(boolean enabled) {
        // Within this class, the flag is read only by the assertion in reifyStateColors.
        this.enableStateColors = enabled;
    }

    /**
     * Returns true if we are enabling state color.
     */
    public boolean isStateColorEnabled() {
        return this.enableStateColors;
    }

    /**
     * Opens our timeline panel, but only if this hasn't already been done
     * before.
     */
    public void autoOpenTimelinePanel() {
        if (!this.haveAutoOpenedTimelinePanel) {
            ThermoPanelChrome.showPanel("com.adobe.thermo.timeline.Timeline"); //$NON-NLS-1$
            this.haveAutoOpenedTimelinePanel = true;
        }
    }

    /**
     *  Java API version of addState; takes care of virtual state maintenance.
     *  @return name of new empty state
     */
    public String addAndReturnState(Map<String, Object> virtualStatesInfo) throws ModelEditException {
        assert(virtualStatesInfo != null);

        // Unlike addState, this opens no undo transaction and does not change the viewed state.
        autoOpenTimelinePanel();
        return doAddState(virtualStatesInfo, IXMLConstants.emptyString);
    }

    /**
     *  Java API version of duplicateState; takes care of virtual state maintenance.
     *  @return name of new state
     */
    public String duplicateAndReturnState(Map<String, Object> virtualStatesInfo, String stateToDup) throws ModelEditException {
        assert(virtualStatesInfo != null);

        autoOpenTimelinePanel();
        return doDuplicateState(virtualStatesInfo, stateToDup, IXMLConstants.emptyString);
    }

    //----------------------------------------------------------
    //
    // Private methods.
    //
    //----------------------------------------------------------

    private String doAddState(Map<String, Object> virtualStatesInfo, String newStateName) throws ModelEditException {
        // newStateName must be non-null, since its length is read. Null is returned on the cap or
        // an invalid name, before any edit begins.
        IBaseMXMLModel model = UIModel.getInstance().getCurrentBaseModel();
        IBaseComponentInstance baseRoot = (IBaseComponentInstance)model.getRoot();

        // Don't allow more than MAX_STATES states.
        if (!this.unlimitedStates && baseRoot.getStates().size() >= MAX_STATES) {
            return null;
        }

        if (newStateName.length() > 0 && !isValidStateName(newStateName)) {
            return null;
        }

        model.beginEditBatch();
        try {
            // The dummy is reified before a name is generated, so the generated name cannot
            // collide with the dummy state.
            reifyDummyState(getDummyStateName(virtualStatesInfo));
            if (newStateName.length() == 0) {
                newStateName = generateUniqueStateName();
            }
            UIModel.getInstance().getCurrentBaseRoot().newEmptyState(newStateName);

            return newStateName;            
        } finally {
            model.endEditBatch();
        }
        
    }

    /**
     * Null arguments are normalized to empty strings, which mean the first state and a generated
     * name respectively.
     */
    private String doDuplicateState(Map<String, Object> virtualStatesInfo, String stateToDup, String newStateName) throws ModelEditException {
        if (stateToDup == null) {
            stateToDup = IXMLConstants.emptyString;
        }
        if (newStateName == null) {
            newStateName = IXMLConstants.emptyString;
        }

        IBaseMXMLModel model = UIModel.getInstance().getCurrentBaseModel();
        IBaseComponentInstance baseRoot = (IBaseComponentInstance)model.getRoot();

        // An empty source name is expected only when no states exist yet, in which case the dummy
        // becomes the source.
        assert(stateToDup.length() > 0 || baseRoot.getStates().size() == 0);

        // Don't allow more than MAX_STATES states.
        if (!this.unlimitedStates && baseRoot.getStates().size() >= MAX_STATES) {
            // This count is taken before the dummy is reified, so the dummy does not count against
            // the cap.
            return null;
        }

        if (newStateName.length() > 0 && !isValidStateName(newStateName)) {
            return null;
        }

        model.beginEditBatch();
        try {
            reifyDummyState(getDummyStateName(virtualStatesInfo));

            if (stateToDup.length() == 0) {
                stateToDup = ((IState)baseRoot.getStates().get(0)).getStateName();
            }
            if (newStateName.length() == 0) {
                newStateName = generateUniqueStateName();
            }

            baseRoot.duplicateState(newStateName, stateToDup);
            
        } finally {
            model.endEditBatch();
        }
        // Set the transition for the new item
        TimelineModel.getInstance().setSelectedTransitionByStateName(newStateName, stateToDup);
        return newStateName;
    }

    /**
     * Colors are paired with states by position. Only states without a color get one; existing
     * colors are kept.
     */
    private void reifyStateColors(List<String> stateColors) throws ModelEditException {
        assert(!this.enableStateColors || stateColors != null);

        if (stateColors != null) {
            IBaseMXMLModel model = UIModel.getInstance().getCurrentBaseModel();
            IBaseComponentInstance baseRoot = (IBaseComponentInstance)model.getRoot();
            List<IState> states = baseRoot.getStates();
            assert(states.size() == stateColors.size());
            model.beginEditBatch();
            try {
                for (int i = 0; i < states.size(); i++) {
                    IState state = states.get(i);
                    String colorStr = MXMLUtil.normalizeColorString(stateColors.get(i));

                    String existingColor = state.getPrivateAttribute("http://ns.adobe.com/flashcatalyst/2009", "color");

                    if (existingColor == null) {
                        state.setPrivateAttribute("http://ns.adobe.com/flashcatalyst/2009", "color", colorStr);
                    }
                }
            } finally {
                model.endEditBatch();
            }

        }
    }

    /**
     * Generate a state name that is unique for the current root.
     * @return a unique state name for the current root.
     */
    private String generateUniqueStateName() {
        IBaseComponentInstance currentBaseRoot = UIModel.getInstance().getCurrentBaseRoot();
        List<IState> states = currentBaseRoot.getStates();
        HashSet<String> stateNames = new HashSet<String>();
        for (Object stateUntyped : states) {
            IState state = (IState) stateUntyped;
            stateNames.add(state.getStateName());
        }
        // All current names are passed so the generated name differs from each of them.
        return generateUniqueStateName(stateNames);
    }
    
    public String generateUniqueStateName(Set<String> existingStateNames) {
        return NameUtils.generateName(STATE_NAME_PREFIX, existingStateNames);
    }

    private boolean isViewedState(String name) {
        IStatefulComponentInstance root = UIModel.getInstance().getCurrentStatefulRoot();

        if (root == null) {
            return false;
        }

        String viewedState = root.getViewedState();

        // A null viewed state matches only a null name.
        return (viewedState == null ? name == null : viewedState.equals(name));
    }

    private IState getDefaultState(IBaseComponentInstance baseRoot) {
        // An explicit currentState property takes precedence. If it names a missing state,
        // getState's result is returned with no fallback to the first state.
        String stateName = baseRoot.getPropertyStringValue("currentState"); //$NON-NLS-1$
        if (stateName != null) {
            return baseRoot.getState(stateName);
        }

        List<IState> states = baseRoot.getStates();

        if (states.size() > 0) {
            return states.get(0);
        }

        return null;
    }

  private List<String> getStateColors(Map<String, Object> virtualStatesInfo) {
        Object rawStatesColors = virtualStatesInfo.get(KEY_STATES_COLORS);
        // A missing or non-list value yields null, which skips color reification.
        return (rawStatesColors instanceof List<?>) ? CollectionsUtil.cast((List<?>)rawStatesColors, String.class) : null;
    }

    private String getDummyStateName(Map<String, Object> virtualStatesInfo) {
        // A missing key yields null, which makes reifyDummyState a no-op. A non-String value
        // throws ClassCastException.
        return (String)virtualStatesInfo.get(KEY_DUMMY_STATE_NAME);
    }

    /**
     * The constant names double as the menu command strings, so renaming a constant changes what
     * valueOf accepts.
     */
    private enum StateMenuCommands {
        addEmptyState, duplicateState, deleteState, setAsDefault
    }
}
