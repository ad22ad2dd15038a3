package com.adobe.thermo.createcomponent;

import com.adobe.flexbuilder.codemodel.common.CMFactory;
import com.adobe.flexbuilder.codemodel.definitions.IClass;
import com.adobe.flexbuilder.designmodel.IDesignItem;
import com.adobe.flexbuilder.designmodel.IDesignModel;
import com.adobe.flexbuilder.designmodel.IDesignModelContext;
import com.adobe.flexbuilder.designmodel.ModelEditException;
import com.adobe.flexbuilder.mxmlmodel.IBaseComponentInstance;
import com.adobe.flexbuilder.mxmlmodel.IBaseMXMLItem;
import com.adobe.flexbuilder.mxmlmodel.IBaseMXMLModel;
import com.adobe.flexbuilder.mxmlmodel.IComponentInstance;
import com.adobe.flexbuilder.mxmlmodel.IDesignLayer;
import com.adobe.flexbuilder.mxmlmodel.IInstance;
import com.adobe.flexbuilder.mxmlmodel.IInstanceHolder;
import com.adobe.flexbuilder.mxmlmodel.IMXMLItem;
import com.adobe.flexbuilder.mxmlmodel.IMetadataDescriptor;
import com.adobe.flexbuilder.mxmlmodel.ISelectionManager;
import com.adobe.flexbuilder.mxmlmodel.MXMLItemPath;
import com.adobe.flexbuilder.mxmlmodel.MetadataDescriptorFactory;
import com.adobe.flexbuilder.mxmlmodel.ModelUtils;
import com.adobe.flexbuilder.mxmlmodel.states.IStatefulComponentInstance;
import com.adobe.flexbuilder.mxmlmodel.states.IStatefulMXMLModel;
import com.adobe.flexbuilder.mxmlmodel.states.StatefulMXMLModelFactory;
import com.adobe.flexbuilder.util.CollectionsUtil;
import com.adobe.flexbuilder.util.Pair;
import com.adobe.flexbuilder.util.StringUtil;
import com.adobe.flexbuilder.util.logging.GlobalLog;
import com.adobe.flexide.designitems.modeltree.IItemFilter;
import com.adobe.flexide.designitems.utils.FloatRectangle;
import com.adobe.flexide.designitems.utils.ItemUtils;
import com.adobe.flexide.fcproject.FCSkinningInfo;
import com.adobe.thermo.Activator;
import com.adobe.thermo.ThermoMessages;
import com.adobe.thermo.UI;
import com.adobe.thermo.componentspanel.ComponentsCommands;
import com.adobe.thermo.core.Command;
import com.adobe.thermo.core.RemoteFunction;
import com.adobe.thermo.core.Synchronous;
import com.adobe.thermo.core.desdev.PartialCompatibilityManager;
import com.adobe.thermo.core.flashviews.FlexAlert;
import com.adobe.thermo.core.flashviews.FlexDialogResultHandler;
import com.adobe.thermo.core.importrepair.ImportRepairToken;
import com.adobe.thermo.core.remoteobject.IRemoteObjectImplementation;
import com.adobe.thermo.core.workspace.WorkspaceManager;
import com.adobe.thermo.createcomponent.components.ButtonHelpers;
import com.adobe.thermo.createcomponent.components.DataGroupHelpers;
import com.adobe.thermo.createcomponent.components.ScrollBarHelpers;
import com.adobe.thermo.createcomponent.components.SkinnableContainerHelpers;
import com.adobe.thermo.createcomponent.components.TextInputHelpers;
import com.adobe.thermo.datacollections.FcDummyDataProvider;
import com.adobe.thermo.geometry.DocumentEditWrapper;
import com.adobe.thermo.geometry.GeometryBatch;
import com.adobe.thermo.geometry.GeometryHelperCache;
import com.adobe.thermo.geometry.IGeometryHelper;
import com.adobe.thermo.graphics.GraphicsCommands;
import com.adobe.thermo.interfaces.FlexDialogManagerInterface;
import com.adobe.thermo.interfaces.NameUtilsInterface;
import com.adobe.thermo.modelmanipulation.ComponentFileCreator;
import com.adobe.thermo.modelmanipulation.MXMLModelManipulations;
import com.adobe.thermo.modelmanipulation.ProjectFixer;
import com.adobe.thermo.modelmanipulation.ReparentingManager;
import com.adobe.thermo.modelmanipulation.editconflictmanager.StructuralEditApprover;
import com.adobe.thermo.modelquery.CodeModelQueries;
import com.adobe.thermo.models.UIModel;
import com.adobe.thermo.project.SkinnableComponentManager;
import com.adobe.thermo.timeline.EffectModelFixer;
import com.adobe.thermo.undo.ThermoUndoSystem;
import com.adobe.thermo.utils.MXMLModelQueries;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.NullProgressMonitor;

/**
 * Commands that convert a selection into a skin, custom component or part, and break components
 * apart again. Conversions work on the offscreen view from switchToOffscreen() inside one undo
 * transaction, then select the result onscreen. Reached through getInstance().
 */
public class CreateComponentCommands implements IRemoteObjectImplementation
{
    /**
     * Ways of converting a selection to a part.
     * See method IPartSpecificHelper.computeConvertToPartMethod().
     */
    public enum ConvertToPartMethod
    {
        /**
         * Assign the single selected item to the part.
         */
        ASSIGN_SINGLETON,
        /**
         * Group the selection and assign the group to the part.
         */
        ASSIGN_GROUP,
        /**
         * Implemented in this file.
         */
        CREATE_COMPONENT_SKIN,
        /**
         * Implemented in this file.
         */
        CREATE_CUSTOM_COMPONENT,
        /**
         * Implemented in this file.
         */
        CREATE_COMPONENT_ITEM_RENDERER,
        /**
         * Not valid part choice to convert to
         */
        NONE
    }; // enum ConvertToPartMethod

    /**
     * How to create the component.
     */
    public enum ComponentType
    {
        /**
         * Create another FXG visual component with the specified base class (Group or higher).
         * Will always save the new component and replace the current selection with an instance of that component.
         */
        CUSTOM_COMPONENT,
        /**
         * Create a skin FXG visual component with the specified host component (SkinnableComponent or higher).
         * Will always save the new skin and replace the current selection with a host component instance.
         * In addition to CUSTOM_COMPONENT, add metadata, states, and set the host component's skin property.
         */
        SKINNABLE_COMPONENT_WITH_SKIN_FACTORY,
        /**
         * Create another FXG visual component with the specified base class (Group or higher) and factory.
         * Will always save the new component and replace the current selection with an instance of the part class.
         * In addition to CUSTOM_COMPONENT, add states and set the factory property, e.g. itemRenderer.
         */
        OTHER_COMPONENT_WITH_FACTORY
    }; // enum ComponentType

    /**
     * The failure type decides whether callers log the failure: CANCELLED_BY_USER is never logged.
     */
    public static class CreateComponentException extends Exception
    {
        private FailureType type;
        private static final long serialVersionUID = 1L;

        public enum FailureType
        {
            UNEXPECTED,
            BAD_INPUT,
            CANCELLED_BY_USER
        }

        public CreateComponentException(FailureType type, String msg, Throwable cause)
        {
            super(msg, cause);
            this.type = type;
        }

        public CreateComponentException(FailureType type, String msg)
        {
            super(msg);
            this.type = type;
        }

        public FailureType getFailureType()
        {
            return type;
        }
    }

    static String Adobe_patent_B538 = "AdobePatentID=\"B538\"";

    public static CreateComponentCommands getInstance()
    {
    	return _instance;
    }


    private static CreateComponentCommands _instance = new CreateComponentCommands();

    private CreateComponentCommands()
    {
        // Instance field initializers run before the constructor body, so SIMPLE_TEXT_CONTROLS is
        // already created here even though it is declared further down. The order of these adds
        // sets the order in which pickSwitchClassFrom() tries them.
        SIMPLE_TEXT_CONTROLS.add("spark.components.RichText");
        SIMPLE_TEXT_CONTROLS.add("spark.components.RichEditableText");
    }

    private final Collection<String> SIMPLE_TEXT_CONTROLS = new ArrayList<String>();


    private static final String CANNOT_CONVERT_THE_SELECTED_ITEMS_TO_A_COMPONENT = "Cannot convert the selected items to a component";
    static final String OPERATION_CANCELLED_BY_USER = "Operation cancelled by user";
    static final String FAILED_TO_CONVERT_TO = "Failed to convert selection to ";
    private static final String FAILED_TO_BREAK_APART = "Failed to break apart the selection";
    private static final String FAILED_SEA = "Operation failed due to developer code references";

    /**
     * Upper bound enforced by checkSize() before converting a selection.
     */
    private static final int MAX_ITEMS_TO_CONVERT = 100;

    private static final String SELECT_DEVELOPER_COMPONENT_VALUE_KEY = "value";

    @RemoteFunction
    @Synchronous
    public boolean canConvertSelectionToPart(String componentQName, String componentId)
    {
        ConvertToPartMethod method = computeConvertToPartMethod(componentQName, componentId);

        if (method != ConvertToPartMethod.NONE)
            return true;

        return false;
    }


    /**
     * Lets the user choose one of the project's custom skinnable components and converts the selection to it.
     */
    @RemoteFunction
    public void selectDeveloperComponentDlg()
    {
        FlexDialogResultHandler resultHandler = null;

        try
        {
            Map<String, Object> initData = new HashMap<String, Object>();

            // Offer the project's custom skinnable components in a chooser dialog.
            List<String> customComponents = SkinnableComponentManager.getInstance().getCustomSkinnableComponents(UIModel.getInstance().getCurrentActionScriptProject());

            for (String qName : customComponents)
            {
                // Each component's qualified name is both key and label. The chosen one comes back
                // under SELECT_DEVELOPER_COMPONENT_VALUE_KEY.
                initData.put(qName, qName);
            }

            resultHandler = FlexDialogManagerInterface.getInstance().doModal("SkinnableComponentChooserDialog", initData);

            // Conversion happens only when the dialog is dismissed with OK. Any exception from the
            // dialog or the conversion is swallowed here.
            if (FlexAlert.DismisserId.OK.getFlashId().equals(resultHandler.getDismisser()))
            {
                Map<String, Object> resultData = resultHandler.getData();
                String result = (String)resultData.get(SELECT_DEVELOPER_COMPONENT_VALUE_KEY);

                getInstance().convertSelectionToComponent(result, true);
            }
        }
        catch (Exception e)
        {
            // ignored
        }
    }


    /**
     * Converts the selection into a skin for the given component.
     * @param componentQName The host component class of the new skin.
     * @param promptForName If true, ask the user for the name and resizability; otherwise use the default name.
     */
    @Command
    @RemoteFunction("componentQName")
    public void convertSelectionToComponent(String componentQName, boolean promptForName)
    {
        IStatefulMXMLModel onscreen = WorkspaceManager.getInstance().getCurrentModel();
        WorkspaceManager.ModelView offscreen = WorkspaceManager.getInstance().switchToOffscreen(onscreen, ISelectionManager.Type.convertToComponent);

        try
        {
            // An oversized selection shows the alert and returns before any confirmation, prompt
            // or token.
            if (!checkSize(offscreen.selection))
            {
                return;
            }

            // From here on, the token is repaired in the finally block even when the user cancels
            // the name dialog.
            ImportRepairToken token = confirmDeletionAndReparent(offscreen.model, offscreen.selection);
            try
            {
                ComponentFileCreator.NameHint hint = null;
                // This default comes from the current document; a prompted user's answer replaces
                // it.
                Boolean isResizable = ItemUtils.isResizable(offscreen.model.getBaseModel());

                String commonPrefix = findCommonUserLabelPrefix(offscreen.selection);

                ComponentFileCreator.SkinNameHint defaultName = new ComponentFileCreator.SkinNameHint(commonPrefix, componentQName);

                if (promptForName)
                {
                    String friendlyName = NameUtilsInterface.getInstance().friendlySkinnableComponentName(componentQName);
                    String dialogTitle = ThermoMessages.format("CreateComponent.convertArtworkTo", friendlyName);

                    Pair<Boolean, Pair<String, Boolean>> promptResult = promptForComponentName(defaultName, dialogTitle, null, false);

                    // A cancelled name dialog returns before any undo transaction or model edit.
                    if (!promptResult.getLeft())
                    {
                        return;
                    }

                    hint = new ComponentFileCreator.GenericNameHint(promptResult.getRight().getLeft());
                    isResizable = promptResult.getRight().getRight();
                }
                else
                {
                    hint = new ComponentFileCreator.GenericNameHint(defaultName.createClassName());
                }

                UI.holdUpdates();
                try
                {
                    ThermoUndoSystem.getInstance().beginUndoTransaction("convertSelectionToComponent");
                    try
                    {
                        CreateComponentResult result = doConvertSelectionToComponent(
                            offscreen.model, offscreen.selection,
                            ComponentType.SKINNABLE_COMPONENT_WITH_SKIN_FACTORY,
                            null /* ignored */,
                            componentQName,
                            null,
                            null,
                            hint, isResizable);
                        // The offscreen result is mapped to its base item so the onscreen document
                        // selects the new instance.
                        selectOffscreenItem(onscreen, offscreen.model, result.componentInstance);
                    }
                    finally
                    {
                        ThermoUndoSystem.getInstance().endUndoTransaction();
                    }
                }
                finally
                {
                    UI.releaseUpdates();
                }
            }
            finally
            {
                token.repair();
            }
        }
        catch (CreateComponentException ex)
        {
            // Cancellations are silent; BAD_INPUT and UNEXPECTED failures are logged.
            if (ex.type != CreateComponentException.FailureType.CANCELLED_BY_USER)
                Activator.log("convertSelectionToComponent failed", ex);
        }
    }


    /**
     * Converts the selection into a new custom component.
     * @param superClassQName The new component base class.
     * @param promptForName If true, ask the user for the name and resizability; otherwise use the default name.
     */
    @Command
    @RemoteFunction("superClassQName,promptForName")
    public void convertSelectionToCustomComponent(String superClassQName, boolean promptForName)
    {
        IStatefulMXMLModel onscreen = WorkspaceManager.getInstance().getCurrentModel();
        WorkspaceManager.ModelView offscreen = WorkspaceManager.getInstance().switchToOffscreen(onscreen, ISelectionManager.Type.convertToComponent);

        try
        {
            if (!checkSize(offscreen.selection))
            {
                return;
            }

            ImportRepairToken token = confirmDeletionAndReparent(offscreen.model, offscreen.selection);
            try
            {
                ComponentFileCreator.NameHint nameHint = null;
                Boolean isResizable = ItemUtils.isResizable(offscreen.model.getBaseModel());

                if (promptForName)
                {
                    String commonPrefix = findCommonUserLabelPrefix(offscreen.selection);
    
                    ComponentFileCreator.NameHint defaultName = new ComponentFileCreator.CustomComponentNameHint(commonPrefix);
    
                    String dialogTitle = ThermoMessages.getString("CreateComponent.convertArtworkToCustomComponent");
    
                    Pair<Boolean, Pair<String, Boolean>> promptResult = promptForComponentName(defaultName, dialogTitle, null, false);
                    
                    if (!promptResult.getLeft())
                    {
                        return;
                    }
                    
                    nameHint = new ComponentFileCreator.GenericNameHint(promptResult.getRight().getLeft());
                    isResizable = promptResult.getRight().getRight();
                }
                else
                {
                    String commonPrefix = findCommonUserLabelPrefix(offscreen.selection);
                    nameHint = new ComponentFileCreator.CustomComponentNameHint(commonPrefix);
                }

                UI.holdUpdates();
                try
                {
                    ThermoUndoSystem.getInstance().beginUndoTransaction("convertSelectionToCustomComponent");
                    try
                    {
                        CreateComponentResult result = doConvertSelectionToComponent(
                            offscreen.model, offscreen.selection,
                            ComponentType.CUSTOM_COMPONENT,
                            superClassQName,
                            null, // HostComponent ignored,
                            null, // Factory property,
                            null,
                            nameHint, isResizable);
                        selectOffscreenItem(onscreen, offscreen.model, result.componentInstance);
                    }
                    finally
                    {
                        ThermoUndoSystem.getInstance().endUndoTransaction();
                    }
                }
                finally
                {
                    UI.releaseUpdates();
                }
            }
            finally
            {
                token.repair();
            }
        }
        catch (CreateComponentException ex)
        {
            if (ex.type != CreateComponentException.FailureType.CANCELLED_BY_USER)
                Activator.log("convertSelectionToCustomComponent failed", ex);
        }
    }



    /**
     * Pop up modal dialog to get a component name (without file extension).
     * 
     * Return whether we got a new name. Failing means cancel.
     * If we get a new name, return pair of (new name, isresizable).
     * 
     * If isOnlyResizable is true, the dialog does not offer a resizability choice;
     * otherwise the current document's resizability is offered as default.
     */
    public static Pair<Boolean, Pair<String, Boolean>> promptForComponentName(ComponentFileCreator.NameHint defaultName, 
        String dialogTitle, String infoText, Boolean isOnlyResizable)
    {
        IProject project = WorkspaceManager.getInstance().getCurrentProject();

        String suggestedQName = ComponentFileCreator.getUniqueClassName(project, defaultName.createQualifiedName());
        String suggestedShortName =  ComponentFileCreator.NameHint.getShortName(suggestedQName);

        Map<String, Object> initialData = new HashMap<String, Object>();
        
        initialData.put("defaultName", suggestedShortName);
        initialData.put("dialogTitle", dialogTitle);
        
        if (infoText != null)
        {
            initialData.put("infoText", infoText);
        }

        // isOnlyResizable is unboxed, so it must not be null.
        if (isOnlyResizable)
        {
            initialData.put("isOnlyResizable", true);
        }
        else
        {
            initialData.put("defaultIsResizable", ItemUtils.isResizable(UIModel.getInstance().getCurrentBaseModel())); 
        }
        
        FlexDialogResultHandler resultHandler = FlexDialogManagerInterface.getInstance().doModal("NameComponent", initialData);

        Map<String, Object> nameDialogResult = resultHandler.getData();

        // Missing data, a missing name or an empty name all count as cancel and return (false,
        // (null, false)).
        if ((nameDialogResult == null) || (!nameDialogResult.containsKey("newName")) || (((String)(nameDialogResult.get("newName"))).length() == 0))
        {
            return new Pair<Boolean, Pair<String, Boolean>>(false, new Pair<String,Boolean>(null, false));
        }

        String newName = (String)nameDialogResult.get("newName");
        
        Boolean isResizable = (Boolean)nameDialogResult.get("resizable");

        return new Pair<Boolean, Pair<String, Boolean>>(true, new Pair<String, Boolean>(newName, isResizable));
    }

    private void selectOffscreenItem(IStatefulMXMLModel onscreenModel, IStatefulMXMLModel offscreenModel, IInstance offscreenItem)
    {
        // Make sure document refresh selects newly converted part
        IInstance onscreenItem = (IInstance)offscreenModel.getBaseItem(offscreenItem);
        WorkspaceManager.getInstance().setSelection(onscreenModel.getBaseModel(), onscreenItem);
    }

    @Command
    @RemoteFunction("componentQName,componentId")
    public void convertSelectionToPart(String componentQName, String componentId)
    {
        IStatefulMXMLModel onscreen = WorkspaceManager.getInstance().getCurrentModel();

        try
        {
            ConvertToPartMethod method = computeConvertToPartMethod(componentQName, componentId);
            // Grouping uses the group selection; every other method uses the convert-to-component
            // selection.
            ISelectionManager.Type selectionType = ((method == ConvertToPartMethod.ASSIGN_GROUP)
                                                 ? ISelectionManager.Type.group
                                                 : ISelectionManager.Type.convertToComponent);

            WorkspaceManager.ModelView offscreen = WorkspaceManager.getInstance().switchToOffscreen(onscreen, selectionType);

            ImportRepairToken token;
            // NONE takes no token and goes on so that doConvertSelectionToPart() throws a logged
            // BAD_INPUT. A singleton only needs delete approval and skips the size check, because
            // the item itself stays in the document.
            if (method == ConvertToPartMethod.NONE)
            {
                token = null;
            }
            else if (method == ConvertToPartMethod.ASSIGN_SINGLETON)
            {
                token = confirmDeletionOnly(offscreen.model, offscreen.selection);
            }
            else
            {
                if (!checkSize(offscreen.selection))
                    return;

                token = confirmDeletionAndReparent(offscreen.model, offscreen.selection);
            }

            try
            {
                // Updates are held and the undo transaction opened together, and both are closed
                // in the finally block below.
                UI.holdUpdates();
                ThermoUndoSystem.getInstance().beginUndoTransaction("convertSelectionToPart");
                try
                {
                    CreateComponentResult result = doConvertSelectionToPart(offscreen.model, offscreen.selection, componentQName, componentId);
                    selectOffscreenItem(onscreen, offscreen.model, result.componentInstance);
                }
                finally
                {
                    ThermoUndoSystem.getInstance().endUndoTransaction();
                    UI.releaseUpdates();
                }
            }
            finally
            {
                if (token != null)
                {
                    token.repair();
                }
            }
        }
        catch (CreateComponentException ex)
        {
            if (ex.type != CreateComponentException.FailureType.CANCELLED_BY_USER)
            {
                Activator.log("convertSelectionToPart failed", ex);
            }
        }
    }

    @Command
    @RemoteFunction("useArtboardSelection")
    public void breakSelectionApart(boolean useArtboardSelection)
    {
        IStatefulMXMLModel model = UIModel.getInstance().getCurrentMXMLModel();
        ISelectionManager sm = WorkspaceManager.getSelectionManager(model);
        // The artboard flag chooses which selection is broken apart; unlike conversion, no size
        // limit applies.
        List<? extends IInstance> selection = useArtboardSelection
                                            ? sm.getSelectionForArtboard()
                                            : sm.getSelectionForGroup();

        try
        {
            ImportRepairToken token = confirmDeletionAndReparent(model, selection);
            try
            {
                UI.holdUpdates();
                try
                {
                    ThermoUndoSystem.getInstance().beginUndoTransaction("breakSelectionApart");
                    try
                    {
                        assert WorkspaceManager.modelContainsItems(model, selection);
                        List<? extends IInstance> pieces = breakApartItems(selection);
                        // Select the resulting pieces
                        WorkspaceManager.getInstance().setSelection(model.getBaseModel(), pieces);
                    }
                    finally
                    {
                        ThermoUndoSystem.getInstance().endUndoTransaction();
                    }
                }
                finally
                {
                    UI.releaseUpdates();
                }
            }
            finally
            {
                token.repair();
            }
        }
        catch (CreateComponentException ex)
        {
            if (ex.type != CreateComponentException.FailureType.CANCELLED_BY_USER)
                Activator.log("breakSelectionApart failed", ex);
        }
    }


    @RemoteFunction
    @Synchronous
    public boolean documentHasItem(String id)
    {
        if (UIModel.getInstance().getCurrentBaseModel().findItemByID(id) != null)
            return true;

        return false;
    }

    /**
     * The selection must be non-empty, must not contain the document root, must hold only layers
     * and component instances, and must contain at least one visual component instance.
     */
    public boolean canConvertSelection(List<? extends IInstance> selection)
    {
        if (selection.isEmpty())
            return false;

        boolean atLeastOneConvertibleThing = false;

        for (IDesignItem item : selection)
        {
            if (item.getDesignModel().getRootItem() == item)
                return false;

            if (! ((item instanceof IDesignLayer) || (item instanceof IComponentInstance)))
                return false;

            if (ModelUtils.isOrContainsVisualComponentInstance(item))
                atLeastOneConvertibleThing = true;
        }

        return atLeastOneConvertibleThing;
    }

    public static class CreateComponentResult
    {
        public IBaseMXMLModel componentDefinition;
        public IStatefulComponentInstance componentInstance;

        public CreateComponentResult(IBaseMXMLModel newDefModel, IStatefulComponentInstance newInstance)
        {
            this.componentDefinition = newDefModel;
            this.componentInstance = newInstance;
        }
    }

    /**
     * Converts this selection into a new component and replaces it with a component instance of that new component
     * @return the new component file model and the new instance.
     * @throws CreateComponentException if the selection cannot be converted or the conversion fails.
     */
    public CreateComponentResult doConvertSelectionToComponent(
        IStatefulMXMLModel model,
        List<? extends IInstance> selection,
        ComponentType type,
        String superClassQName, // usually spark.components.Group
        String hostComponentQName,
        String factoryProperty, 
        Map<String, String> rootProperties, // may be null
        ComponentFileCreator.NameHint newDefinitionNameHint,
        Boolean componentIsResizable)
    throws CreateComponentException
    {
        if (!canConvertSelection(selection))
            throw new CreateComponentException(CreateComponentException.FailureType.BAD_INPUT, CANNOT_CONVERT_THE_SELECTED_ITEMS_TO_A_COMPONENT);

        assert type != null;
        assert newDefinitionNameHint != null;

        // For skins the caller's superclass and factory property are overridden, which is why the
        // skin command passes null for the superclass.
        if (type == ComponentType.SKINNABLE_COMPONENT_WITH_SKIN_FACTORY)
        {
            superClassQName = "spark.components.supportClasses.Skin";
            factoryProperty = "skinClass";
        }
        assert superClassQName != null;

        if (rootProperties == null)
            rootProperties = new HashMap<String, String>();

        // Initialize component specific helper
        IComponentSpecificHelper helper = getComponentHelper(hostComponentQName);
        IBaseMXMLModel newDefModel = null;
        GeometryHelperCache ghc = new GeometryHelperCache();
        IItemFilter itemFilter = MXMLModelManipulations.makeFilterForReplace(model, selection);
        ghc.addItemFilter(model, itemFilter);

        try
        {
            // do this inside an edit batch to prevent reflow while we modify the items
            model.beginEditBatch();
            try
            {
                helper.before(model, selection);
            }
            finally
            {
                model.endEditBatch();
            }
            // step 1: create new component file, open it, and get handles
            IDesignModelContext context = model.getContext();
            newDefModel = new ComponentFileCreator().createComponentWithBaseClassAndOpen(context, newDefinitionNameHint, superClassQName);

            String newDefQualifiedName;
            // Code model queries must hold the shared code model lock.
            synchronized (CMFactory.getLockObject())
            {
                newDefQualifiedName = newDefModel.getCodeModelClass(false).getQualifiedName();
            }

            IStatefulMXMLModel newDefStModel = StatefulMXMLModelFactory.getStatefulModel(newDefModel);

            // Natural bounds are measured only for a resizable component, before the selection is
            // copied and replaced, while the selected items are still in place. EnsureInstanceSize
            // later uses them to size the new instance.
            FloatRectangle naturalBounds = null;
            if (componentIsResizable)
            {
                List<IComponentInstance> visualSelection = ModelUtils.getVisualSelfOrChildren(selection);
                naturalBounds = ghc.getGeometryHelper(model).getGeometryCommander().getVisualBoundsRelativeToRoot(visualSelection);

            }
            ComponentsCommands.setInitialResizability(newDefModel, componentIsResizable, naturalBounds);

            // step 2: add host component metadata, if necessary
            if (type == ComponentType.SKINNABLE_COMPONENT_WITH_SKIN_FACTORY)
            {
                addHostComponentMetadata(newDefModel, hostComponentQName);
            }

            // step 3: copy items over to a new visual definition
            boolean wrapperIsConstraintContainer = ItemUtils.isResizable(newDefStModel.getBaseModel());

            ReparentingManager.CopyItemsResult copyResult = ReparentingManager.copyItemsIntoModel(model, selection, newDefStModel, ghc, wrapperIsConstraintContainer);
            
            newDefStModel.beginEditBatch();
            try
            {
                // determine necessary states
                List<String> states = null;
                // Skins get the host component's skin states and item renderers get the states for
                // their superclass. Plain custom components get no states.
                if (type == ComponentType.SKINNABLE_COMPONENT_WITH_SKIN_FACTORY)
                    states = FCSkinningInfo.getSkinStatesForType(context.getProject(), hostComponentQName);
                else if (type == ComponentType.OTHER_COMPONENT_WITH_FACTORY)
                    states = FCSkinningInfo.getSkinStatesForType(context.getProject(), superClassQName);

                // add states if necessary
                if (states != null)
                    addStates(newDefModel, states);

                // Root properties are set on the new definition's root, for example
                // autoDrawBackground="false" for item renderers.
                for (Map.Entry<String,String> setting : rootProperties.entrySet())
                {
                    ((IComponentInstance)newDefModel.getRoot()).setProperty(setting.getKey(), setting.getValue());
                }
            }
            finally
            {
                newDefStModel.endEditBatch();
            }
            // afterCreateSkin() runs after the edit batch closes and before the save, so its edits
            // are written to the new file.
            helper.afterCreateSkin(newDefStModel);

            // save new file
            WorkspaceManager.getInstance().saveModelForProjectFile(newDefModel);

            // step 4: create instance of the new visual definition and switch it into the model
            String newInstanceQName = (type == ComponentType.CUSTOM_COMPONENT) ? newDefQualifiedName : hostComponentQName;

            MXMLModelManipulations.CreateInstanceResult newInstanceResult = MXMLModelManipulations.getInstance().createInstanceForReplace(model,
                    newInstanceQName, selection, false, true, ghc);
            IStatefulComponentInstance newInstance = newInstanceResult.newInstance;
            assert newInstanceResult.geometryBatch != null; // because ghc is non null

            model.beginEditBatch();
            try
            {
                // set skin class if necessary
                if (type != ComponentType.CUSTOM_COMPONENT)
                    newInstance.setPropertyInAllStates(factoryProperty, newDefQualifiedName);

                // call after*() methods - note that this call MUST happen after states have been created
                helper.afterCreateInstance(model, newInstance);
            }
            finally
            {
                model.endEditBatch();
            }

            // For a resizable component, give the new instance the natural size of the selection.
            ReparentingManager.IReplaceItemsStateVisitor ensureSizeVisitor = null;
            if (naturalBounds != null)
                ensureSizeVisitor = new EnsureInstanceSize(naturalBounds);
            // The selection is replaced last, after the definition has been saved and the instance
            // set up, reusing the geometry batch from createInstanceForReplace().
            ReparentingManager.replaceItemsWithInstance(
                model, selection, newInstance, copyResult.constraintInfo, ghc,
                false, null /*no artboard*/, false, newInstanceResult.geometryBatch,
                ensureSizeVisitor);

            return new CreateComponentResult(newDefModel, newInstance);
        }
        catch (Exception e)
        {
            // delete the partially set up definition file
            if (newDefModel != null)
            {
                try
                {
                    newDefModel.getTextProvider().getFile().delete(true, new NullProgressMonitor());
                }
                catch (CoreException e1)
                {
                    GlobalLog.logFatal("Failed to delete new definition file after failing to set it up correctly", e1);
                }
            }
            throw new CreateComponentException(CreateComponentException.FailureType.UNEXPECTED, FAILED_TO_CONVERT_TO + hostComponentQName, e);
        }
        finally
        {
            // The geometry helper cache is disposed on every path, including failures.
            ghc.dispose();
        }
    }


    /**
     * After a replace, sets an explicit size on the new instance if its rounded size differs from the desired one.
     */
    private static class EnsureInstanceSize implements ReparentingManager.IReplaceItemsStateVisitor
    {
        private float desiredWidth;
        private float desiredHeight;

        public EnsureInstanceSize(FloatRectangle desiredBounds)
        {
            // The desired size is rounded once here, and the instance's own bounds are rounded
            // before comparing. Sub-pixel differences therefore never force an explicit size. For
            // example, natural bounds of 100.4 x 50.6 give a desired 100 x 51, and default bounds
            // of 99.8 x 51.2 also round to 100 x 51, so nothing is set.
            desiredWidth = Math.round(desiredBounds.width);
            desiredHeight = Math.round(desiredBounds.height);
        }

        @Override
        public void afterPositionInstance(List<IInstance> presentInstances, IComponentInstance newInstance, IGeometryHelper gh)
        {
            FloatRectangle defaultBounds = gh.getGeometryCommander().getVisualBoundsRelativeToRoot(newInstance);

            Double explicitWidth = null;
            Double explicitHeight = null;
            // Only a dimension whose rounded value differs gets a non-null value. Default bounds
            // of 120 x 51 against a desired 100 x 51 pass width 100 and leave height null.
            if (Math.round(defaultBounds.width) != desiredWidth)
                explicitWidth = (double) desiredWidth;
            if (Math.round(defaultBounds.height) != desiredHeight)
                explicitHeight = (double) desiredHeight;

            if ((explicitWidth != null) || (explicitHeight != null))
            {
                try
                {
                    gh.setActualSize(newInstance, explicitWidth, explicitHeight, false);
                    gh.waitForUpdateComplete();
                }
                catch (ModelEditException e)
                {
                    // A failed resize is only logged; the replace still completes with the
                    // instance's default size.
                    GlobalLog.log("Unable to fixup width/height of new instance to " + desiredWidth + ", " + desiredHeight);
                }
            }
        }
    }
    /**
     * Converts this selection into a component with a part assigned. The conversion depends
     * on the existing instances of selection:
     * - Select exactly one component that satisfies the part choice and give it the part id.
     * - Group. This is an option for containers for selection of more than one instance.
     * - Create a new skin. This is an option for skin parts in a skinnable component.
     * - Create a new custom component with the specified part. This is not a skin, and not an itemrenderer
     * - Create a new custom component as the data component for the specified list part.
     *   This is not a skin, but it is an item renderer.
     *
     * @param partQName The type of the part.
     * @param partId The id of the part.
     * @return the new component file model (null when assigning existing items) and the part instance.
     * @throws CreateComponentException if the selection cannot be converted or the conversion fails.
     */
    public CreateComponentResult doConvertSelectionToPart(IStatefulMXMLModel model, List<? extends IInstance> selection,
        String partQName, String partId)
    throws CreateComponentException
    {
        ConvertToPartMethod method = computeConvertToPartMethod(partQName, partId);
        if (method == ConvertToPartMethod.NONE)
        {
            throw new CreateComponentException(CreateComponentException.FailureType.BAD_INPUT,
                "Cannot convert selection to generic spark.components.supportClasses.SkinnableComponent because the skin part "
                + partId + " is of type " + partQName + " which is unrelated to " + "spark.components.supportClasses.SkinnableComponent");
        }

        String hostComponent = ModelUtils.getHostComponentClass(model);
        if (hostComponent == null)
        {
            throw new CreateComponentException(CreateComponentException.FailureType.BAD_INPUT,
                    "Cannot convert selection to part because current model does not have hostComponent metadata.");
        }

        // Unassign parts contained in the selection first so the assign flow does not need to worry about them
        // Don't auto delete here
        try
        {
            // Parts inside the selection are unassigned first, without auto delete. The result is
            // filtered back to instances because unassigning can also yield other items.
            boolean unassignParts = containsParts(selection);
            if (unassignParts)
            {
                Object unassignToken = unassignPartsLater(selection);
                List<? extends IMXMLItem> tempSelection =
                        unassignPartsNow(selection, unassignToken, EnumSet.of(IPartSpecificHelper.UnassignFlag.SKIP_AUTO_DELETE));
                selection = CollectionsUtil.filter(tempSelection, IInstance.class);
            }
        }
        catch (ModelEditException e)
        {
            throw new CreateComponentException(CreateComponentException.FailureType.UNEXPECTED,
                    "Unable to unassign parts in " + selection + " before assigning to part " + partId, e);
        }

        IPartSpecificHelper helper = getPartHelper(hostComponent, partId);
        
        // Do stuff BEFORE doing stuff like converting the selection to a component and assigning the part. Usually just no-op.
        try
        {
            helper.beforeAssignPart(model, selection);
        }
        catch (ModelEditException e)
        {
            throw new CreateComponentException(CreateComponentException.FailureType.UNEXPECTED,
                    "Failed in component specific helper when assigning " + selection + " to part " + partId, e);
        }
        
        CreateComponentResult result = null;
        // Assigning an existing item or a new group creates no definition file, so
        // componentDefinition stays null.
        if ((method == ConvertToPartMethod.ASSIGN_SINGLETON) || (method == ConvertToPartMethod.ASSIGN_GROUP))
        {
            IComponentInstance selectedItem;
            if (method == ConvertToPartMethod.ASSIGN_SINGLETON)
            {   // Don't convert to a component, the single item already satisfies the part. But if we have to assign it, switch it.
                selectedItem = (IComponentInstance)selection.get(0);
            }
            else
            {
                try
                {
                    selectedItem = GraphicsCommands.getInstance().groupGeometryOnly(model, selection);
                }
                catch (ModelEditException e)
                {
                    throw new CreateComponentException(CreateComponentException.FailureType.UNEXPECTED,
                            "Failed to group selection when assigning " + selection + " to part " + partId, e);
                }
            }
            model.beginEditBatch();
            try
            {
                selectedItem = assignPart(selectedItem, hostComponent, partQName, partId);
                result = new CreateComponentResult(null, (IStatefulComponentInstance)selectedItem);
            }
            finally
            {
                model.endEditBatch();
            }
        }
        else
        {   // create new component with new part or new itemrenderer for DataGroup.dataProvider
            ComponentType type = null;
            String superClass = null;
            String factoryProperty = null;
            Map<String, String> rootProeprties = null;

            if (method == ConvertToPartMethod.CREATE_COMPONENT_SKIN)
            {
                type = ComponentType.SKINNABLE_COMPONENT_WITH_SKIN_FACTORY;
            }
            else if (method == ConvertToPartMethod.CREATE_CUSTOM_COMPONENT)
            {
                type = ComponentType.CUSTOM_COMPONENT;
                superClass = "spark.components.Group";
            }
            else if (method == ConvertToPartMethod.CREATE_COMPONENT_ITEM_RENDERER)
            {
                type = ComponentType.OTHER_COMPONENT_WITH_FACTORY;
                superClass = "spark.components.supportClasses.ItemRenderer";
                factoryProperty = "itemRenderer";
                rootProeprties = new HashMap<String, String>();
                rootProeprties.put("autoDrawBackground", "false");
            }
            else
            {
                assert(false);
            }

            // The new file's name is built from the current skin class's short name, the host
            // component and the part id.
            String skinClassName;
            synchronized (CMFactory.getLockObject())
            {
                skinClassName = model.getCodeModelClass(false).getName();
            }
            ComponentFileCreator.PartNameHint nameHint = new ComponentFileCreator.PartNameHint(skinClassName, hostComponent, partId);

            boolean componentIsResizable = ItemUtils.isResizable(model.getBaseModel());

            // partQName is passed as the host component. For a new skin, the part class is the
            // host of that skin; for an item renderer, the instance is of the part class with
            // itemRenderer set.
            result = doConvertSelectionToComponent(model, selection, type, superClass, partQName, factoryProperty, rootProeprties, nameHint, componentIsResizable);
            // The new instance is of the part class or of a new Group subclass, so it already
            // satisfies assignPart()'s precondition.
            result.componentInstance = (IStatefulComponentInstance)assignPart(result.componentInstance, hostComponent, partQName, partId);
        }
        // Whichever path ran, the part instance must belong to the model that was passed in.
        assert(result != null);
        assert(result.componentInstance.getModel() == model);
        assert(model.contains(result.componentInstance));

        // Do stuff AFTER doing stuff like converting the selection to a component and assigning the part. Usually just no-op.
        try
        {
            helper.afterAssignPart(model, result.componentInstance);
        }
        catch (ModelEditException e)
        {
            throw new CreateComponentException(CreateComponentException.FailureType.UNEXPECTED,
                    "Failed in component specific helper when assigning " + selection + " to part " + partId, e);
        }
        return result;
    }


    /**
     * A component can take a part if it already is the part class or can be switched to a class
     * that is.
     */
    public boolean canAssignPart(IComponentInstance ci, String partQName)
    {
        if (ci.isInstanceOf(partQName))
            return true;

        // Passing false skips the StructuralEditApprover check, so developer code never blocks
        // this answer.
        if (getSwitchClass(ci, partQName, false) != null)
            return true;

        return false;
    }


    public IComponentInstance assignPart(IComponentInstance ci, String hostComponentQName, String partQName, String partId)
    throws CreateComponentException
    {
        assert ci != null;
        assert ci.getModel() instanceof IStatefulMXMLModel;
        assert partQName != null;
        assert partId != null;
        // canAssignPart() checks switch classes without the developer-code check, matching the
        // call below that also passes false.
        assert canAssignPart(ci, partQName);

        IStatefulMXMLModel stModel = (IStatefulMXMLModel)ci.getModel();

        try
        {
            if (!ci.isInstanceOf(partQName))
            {
                String switchClass = getSwitchClass(ci, partQName, false);
                if (switchClass != null)
                {
                    // switchClassAndFixup() returns the instance that replaces ci, so every later
                    // step works on the returned object.
                    ci = MXMLModelManipulations.getInstance().switchClassAndFixup(ci, switchClass);
                }
                else
                {
                    // No class to switch to that satisfies the part; treat this as a cancelled operation.
                    throw new CreateComponentException(CreateComponentException.FailureType.CANCELLED_BY_USER, null, null);
                }
            }
            assert ci.isInstanceOf(partQName);

            IBaseMXMLItem baseOldPart = (IBaseMXMLItem)stModel.getBaseModel().findItemByID(partId);
            if (baseOldPart != null)
            {
                if (baseOldPart instanceof IComponentInstance)
                {
                    // go to state with the old part
                    IStatefulComponentInstance stModelRoot = (IStatefulComponentInstance)stModel.getRoot();
                    // The viewed state is saved before goToStateWithItem() switches to a state
                    // that contains the old part, and it is restored once the old part is
                    // unassigned.
                    String oldViewedState = stModelRoot.getViewedState();

                    IComponentInstance stOldPart = (IComponentInstance)ModelUtils.goToStateWithItem(stModel, baseOldPart);
                    assert(stOldPart != null);

                    GeometryHelperCache ghc = new GeometryHelperCache();
                    try
                    {
                        Object token = unassignPartLater(stOldPart, ghc);
                        unassignPartNow(stOldPart, token, ghc, EnumSet.noneOf(IPartSpecificHelper.UnassignFlag.class));
                    }
                    finally
                    {
                        ghc.dispose();
                    }
                    // restore state
                    ((IStatefulComponentInstance)stModel.getRoot()).setViewedState(oldViewedState);
                }

                // make sure skin part id is unique
                ensureIdNotUsed(stModel.getBaseModel(), partId, null);
            }

            // finally, change id of item
            String oldId = ci.getID();
            ci.setID(partId);

            // we need to update the effect model, in case the component renamed had effect targeters attached to it
            new EffectModelFixer().fixupAfterRename(stModel.getBaseModel(), oldId, ci);

            // we're good
            return ci;
        }
        catch (ModelEditException e)
        {
            throw new CreateComponentException(CreateComponentException.FailureType.UNEXPECTED,
                    "Exception while assigning " + ci + " to the '" + partId + "' part", e);
        }
    }


    /**
     * Unassign the parts in the supplied subtrees, performing the operation immediately.
     * @param model The containing stateful mxml model.
     * @param subtrees The list of subtrees, for which we search for assigned parts and unassign it.
     * @return List of items resulting from unassigning all the parts, or null on failure. For unassigned parts, that
     * implies unwrapping.
     */
   public List<? extends IMXMLItem> unassignParts(IStatefulMXMLModel model, List<? extends IInstance> subtrees)
    {
        try
        {
            ImportRepairToken token = confirmDeletionOnly(model, subtrees);
            try
            {
                DocumentEditWrapper documentEditWrapper = DocumentEditWrapper.beginForStatefulItems(model, subtrees,
                        GeometryBatch.States.allFast, "create component commands unassign parts",
                        DocumentEditWrapper.UIUpdates.hold, GeometryBatch.RemoveItemConstraints.no,
                        DocumentEditWrapper.EditBatch.yes);
                try
                {
                    Object partsToken = unassignPartsLater(subtrees);
                    return unassignPartsNow(subtrees, partsToken, EnumSet.noneOf(IPartSpecificHelper.UnassignFlag.class));
                }
                finally
                {
                    // Groups are normalized when the edit wrapper ends.
                    documentEditWrapper.end(GeometryBatch.NormalizeGroups.yes);
                }
            }
            finally
            {
                token.repair();
            }
        }
        catch (Exception ex)
        {
            Activator.log("failed to unassign part", ex);
            return null;
        }
    }


    /**
     * Gets a token to unassign the parts in the supplied subtrees after deleting things.
     * @param subtrees List of subtrees from which to look up assigned parts.
     * @return A token for a deferred call to unassignPartsNow(), to unassign all the parts found in the subtrees.
     */
    public Object unassignPartsLater(List<? extends IMXMLItem> subtrees)
    {
        // The cache is disposed once every part's token has been taken.
        GeometryHelperCache ghc = new GeometryHelperCache();

        // The token holds, per subtree, a list of maps with the path of each assigned part and its own unassign token.
        try
        {
            List<Object> tokenPerSubtree = new ArrayList<Object>();
            for (final IMXMLItem subtree : subtrees)
            {
                // Find assigned parts in this subtree
                final List<IComponentInstance> descendantParts = new ArrayList<IComponentInstance>();
                subtree.visit(new IDesignModel.IDesignModelVisitor()
                {
                    public void preVisit(IDesignItem item)
                    {
                    }

                    public void postVisit(IDesignItem descendant)
                    {
                        if (descendant instanceof IComponentInstance && ModelUtils.isAssignedPart((IMXMLItem)descendant))
                        {
                            descendantParts.add((IComponentInstance)descendant);
                        }
                    }
                });

                // Save paths and tokens for all assigned parts descending from the subtree, so we can find them later when
                // running unassign now.
                List<Object> descendantPartTokens = new ArrayList<Object>();
                for (IComponentInstance part : descendantParts)
                {
                    Map<String, Object> pathAndToken = new HashMap<String, Object>();
                    // The path is stored relative to this subtree so the part can be located again
                    // after items are deleted or reparented.
                    pathAndToken.put(KEY_PART_PATH, MXMLItemPath.getHeuristicPathForItem(part, subtree));
                    pathAndToken.put(KEY_PART_TOKEN, unassignPartLater(part, ghc));
                    descendantPartTokens.add(pathAndToken);
                }
                tokenPerSubtree.add(descendantPartTokens);
            }
            return tokenPerSubtree;
        }
        finally
        {
            ghc.dispose();
        }
    }

    private boolean containsParts(List<? extends IMXMLItem> subtrees)
    {
        for (IMXMLItem subtree : subtrees)
        {
            if (getDescendantParts(subtree).size() > 0)
            {
                return true;
            }
        }
        return false;
    }

    private List<IComponentInstance> getDescendantParts(IMXMLItem item)
    {
        final List<IComponentInstance> descendantParts = new ArrayList<IComponentInstance>();
        item.visit(new IDesignModel.IDesignModelVisitor()
        {

            public void postVisit(IDesignItem descendant)
            {
                if (descendant instanceof IComponentInstance && ModelUtils.isAssignedPart((IMXMLItem)descendant))
                {
                    descendantParts.add((IComponentInstance)descendant);
                }
            }

            public void preVisit(IDesignItem item)
            {
            }
        });
        return descendantParts;
    }

    /**
     * Unassigns the parts in the supplied subtrees, assuming the previous call to unassignPartsLater() was
     * with the exact same subtrees, and that nothing changed in the meantime for the parts or their subtrees.
     * @param subtrees The original list of subtrees from which to unassign parts.
     * @param token What unassignPartsLater() returned, before deleting items.
     * @param flags Bag of boolean flags affecting operation.
     * @return The subtrees, with each unassigned part found among them replaced by its pieces.
     */
    public List<? extends IMXMLItem> unassignPartsNow(List<? extends IMXMLItem> subtrees, Object token,
        EnumSet<IPartSpecificHelper.UnassignFlag> flags) throws ModelEditException, CreateComponentException
    {
        List<?> tokenPerSubtree = (List<?>)token;
        // The token holds one entry per subtree, in the same order as unassignPartsLater()
        // received them. A different list or order pairs paths with the wrong subtree.
        assert subtrees.size() == tokenPerSubtree.size();

        // Unpack the tokens back into part instances and tokens.
        List<Pair<IComponentInstance, Object>> partsAndTokens = new ArrayList<Pair<IComponentInstance, Object>>();
        for (int i = 0; i < subtrees.size(); i++)
        {
            IMXMLItem subtree = subtrees.get(i);
            List<Map<String, Object>> descendantPartTokens = (List<Map<String, Object>>)tokenPerSubtree.get(i);
            for (Map<String, Object> descendantPartToken : descendantPartTokens)
            {
                List<?> partPath = (List<?>)descendantPartToken.get(KEY_PART_PATH);
                Object partToken = descendantPartToken.get(KEY_PART_TOKEN);
                // Parts are found again by their path relative to the subtree, not by object
                // identity. A path that no longer resolves is skipped and that part stays assigned
                // (the assert fires only with assertions on).
                IComponentInstance part = (IComponentInstance)MXMLItemPath.getItemForHeuristicPath(partPath, subtree);
                if (part != null)
                {
                    partsAndTokens.add(new Pair<IComponentInstance, Object>(part, partToken));
                }
                else
                {
                    assert false : "Unable to find part for path " + partPath + " in order to unassign it.";
                }
            }
        }

        GeometryHelperCache ghc = new GeometryHelperCache();
        try
        {
            List<IMXMLItem> result = new ArrayList<IMXMLItem>(subtrees);
            for (Pair<IComponentInstance, Object> partAndToken : partsAndTokens)
            {
                IComponentInstance part = partAndToken.getLeft();
                Object partToken = partAndToken.getRight();
                List<? extends IMXMLItem> pieces = unassignPartNow(part, partToken, ghc, flags);

                // If the part is itself one of the items, replace it with its pieces.
                int index = result.indexOf(part);
                if (index >= 0)
                {
                    result.remove(index);
                    result.addAll(index, pieces);
                }
            }
            return result;
        }
        finally
        {
            ghc.dispose();
        }
    }


    public boolean canBreakApart(IDesignItem item)
    {
        if (item instanceof IStatefulComponentInstance)
        {
            PartialCompatibilityManager pcm = WorkspaceManager.getInstance().getCurrentPartialCompatibilityManager();
            if (pcm.isDefinitionCompatible((IStatefulComponentInstance)item) != PartialCompatibilityManager.IsCompatibleResult.COMPATIBLE)
                return false;

            return true;
        }

        return false;
    }


    /**
     * @return the new pieces. This is a new selection, if operation normally works on selection.
     */
    public List<? extends IInstance> breakApartItems(Collection<? extends IInstance> items)
        throws CreateComponentException
    {
        List<IInstance> brokenPieces = new ArrayList<IInstance>();

        // step 1: filter out all components
        // if there are no, do nothing
        List<IComponentInstance> onscreenComponents = CollectionsUtil.filter(items, IComponentInstance.class);

        // With no component instances, nothing is changed and no undo transaction is opened.
        if (onscreenComponents.size() == 0)
            return brokenPieces;

        // All items are taken to be in the model of the first item, which may be a layer.
        IStatefulMXMLModel onscreenModel = (IStatefulMXMLModel) items.iterator().next().getModel();

        // step 2: clone our model, and find the cloned parts
        IStatefulMXMLModel offscreenModel = ModelUtils.cloneStatefulModel(onscreenModel);
        List<IComponentInstance> baseComponents = ModelUtils.getBaseItems(onscreenComponents, IComponentInstance.class);
        List<IComponentInstance> components = ModelUtils.getStatefulItems(offscreenModel, baseComponents, IComponentInstance.class);

        // disposed when we're done
        GeometryHelperCache ghc = new GeometryHelperCache();
        try
        {
            ThermoUndoSystem.getInstance().beginUndoTransaction("break apart");
            try
            {
                int componentCounter = components.size();

                for (IComponentInstance component : components)
                {
                    assert(component.getModel() == offscreenModel);

                    WorkspaceManager.ISkinHelper helper = WorkspaceManager.getInstance().getSkinHelper();
                    IFile defFile = helper.getVisualDefinitionSourceInProject(component);

                    // skip components without a definition file in the project
                    if (defFile == null || !defFile.exists())
                        continue;

                    IBaseMXMLModel defModel = WorkspaceManager.getInstance().getBaseModelForProjectFile(defFile);
                    assert(defModel != null) : "Failed to load definition model: " + defFile;
                    IStatefulMXMLModel stDefModel = StatefulMXMLModelFactory.getStatefulModel(defModel);

                    // The counter counts down once per component that reaches this point, and only
                    // a zero result passes true as normalizeGroups. With three components the
                    // values are 2, 1 and 0, so groups are normalized only while breaking apart
                    // the third. Components skipped above never decrement it.
                    boolean lastComponent = (--componentCounter == 0);

                    List<? extends IInstance> pieces = breakApartItem(component, stDefModel, ghc, lastComponent);
                    assert WorkspaceManager.modelContainsItems(offscreenModel, pieces);
                    brokenPieces.addAll(pieces);
                }
                List<IInstance> result = ModelUtils.getBaseItems(brokenPieces, IInstance.class);
                assert WorkspaceManager.modelContainsItems(onscreenModel.getBaseModel(), result);
                return result;
            }
            catch (ModelEditException e)
            {
                throw new CreateComponentException(CreateComponentException.FailureType.UNEXPECTED, FAILED_TO_BREAK_APART, e);
            }
            finally
            {
                ThermoUndoSystem.getInstance().endUndoTransaction();
            }
        }
        finally
        {
            ghc.dispose();
        }
    }

    public List<? extends IInstance> breakApartItem(final IComponentInstance instance, final IStatefulMXMLModel definition, GeometryHelperCache ghc, boolean normalizeGroups)
    throws ModelEditException
    {
        // step 1: switch the state of the definition to match the instance.
        final IStatefulMXMLModel instanceModel = (IStatefulMXMLModel)instance.getModel();
        String instanceState = instance.getFilteredPropertyStringValue("currentState");

        if (instanceState != null)
        {
            IBaseComponentInstance stateRoot = ((IBaseComponentInstance)definition.getBaseModel().getRoot());

            // The definition is viewed in the instance's state only if the definition declares
            // that state; otherwise it keeps its current viewed state.
            if (stateRoot.getState(instanceState) != null)
            {
                // view the definition in the instance's state
                IStatefulComponentInstance pRoot = (IStatefulComponentInstance)definition.getRoot();
                pRoot.setViewedState(instanceState);
            }
        }

        // for a TextInput skin, view the prompt state if the instance has no text
        String hostComponent = ModelUtils.getHostComponentClass(definition);
        if ("spark.components.TextInput".equals(hostComponent))
        {
            String textProperty = instance.getFilteredPropertyStringValue("text");
            // An absent or empty text overrides the state chosen above with normalWithPrompt.
            if (textProperty == null || textProperty.length() == 0)
            {
                IMXMLItem root = definition.getRoot();
                if (root instanceof IStatefulComponentInstance)
                {
                    IStatefulComponentInstance rootComponent = (IStatefulComponentInstance)root;
                    rootComponent.setViewedState("normalWithPrompt");
                }
            }
        }

        // step 2: migrate items into the new model, and switch them in
        // if the destination is inside a visual component other than the application, remove our layers
        IInstanceHolder destParent = MXMLModelQueries.getVisualContainer(instance.getParent());
        // Layers are stripped when any ancestor, starting from the destination itself, is a visual
        // component that is not an Application.
        boolean shouldStripLayers = shouldStripLayers((IMXMLItem)destParent);
        IInstanceHolder stRoot = (IInstanceHolder)definition.getRoot();
        List<? extends IInstance> items = shouldStripLayers ? ModelUtils.getChildInstances(stRoot) : stRoot.getInstances();

        // map the instance to the definition for dummy data while reparenting
        FcDummyDataProvider.getInstance().pushFakeEipMapping(instance, definition);
        try
        {
            List<? extends IInstance> result = ReparentingManager.reparentItemsAndReplaceInstance(definition, items, instanceModel, instance, ghc, normalizeGroups);
            assert WorkspaceManager.modelContainsItems(instanceModel, result);
            return result;
        }
        finally
        {
            // once the work is done, we need to clean up after ourselves
            FcDummyDataProvider.getInstance().popFakeEipMapping();
        }
    }


    /**
     * Checks that the items may be deleted.
     * @return the token to repair imports afterwards.
     * @throws CreateComponentException if developer code references prevent the deletion.
     */
    private static ImportRepairToken confirmDeletionOnly(IStatefulMXMLModel model, List<? extends IInstance> itemsToDelete)
        throws CreateComponentException
    {
        // the approver works on base items
        List<? extends IInstance> baseItems = ModelUtils.getBaseInstances(itemsToDelete);
        // A null token means developer code forbids the deletion. This is reported as BAD_INPUT
        // and logged, unlike the cancel in confirmDeletionAndReparent().
        ImportRepairToken token = StructuralEditApprover.isDeleteAllowed(baseItems);
        if (token == null)
        {
            throw new CreateComponentException(CreateComponentException.FailureType.BAD_INPUT, FAILED_SEA);
        }
        return token;
    }


    /**
     * Asks the project fixer to confirm deleting and reparenting the items.
     * @return the token to repair imports afterwards.
     * @throws CreateComponentException if the user cancelled.
     */
    static ImportRepairToken confirmDeletionAndReparent(IStatefulMXMLModel model, List<? extends IInstance> itemsToDelete)
        throws CreateComponentException
    {
        // the project fixer works on base items
        List<? extends IInstance> baseItems = ModelUtils.getBaseInstances(itemsToDelete);

        IBaseMXMLModel baseModel = model.getBaseModel();
        ImportRepairToken token = ProjectFixer.getInstance().confirmDeletionAndReparent(baseModel, baseItems, true);

        // A null token from the project fixer means the user declined, so this is reported as a
        // cancellation and not logged.
        if (token == null)
        {
            throw new CreateComponentException(CreateComponentException.FailureType.CANCELLED_BY_USER, OPERATION_CANCELLED_BY_USER);
        }

        return token;
    }

    private static boolean checkSize(List<? extends IInstance> items)
    {
        // The limit is inclusive: 100 items pass, 101 show the alert and return false.
        if (items.size() > MAX_ITEMS_TO_CONVERT)
        {
            new FlexAlert(ThermoMessages.getString("CreateComponent.errTooManyObjectsTitle"),
                    ThermoMessages.getString("CreateComponent.errTooManyObjectsMsg"),
                    FlexAlert.DismisserSet.OK).showModal();

            return false;
        }

        return true;
    }


    /**
     * @param componentQName AS class to assign the current selection to.
     * @param componentId ID of the part to assign the component to.
     */
    private ConvertToPartMethod computeConvertToPartMethod(String componentQName, String componentId)
    {
        // Both arguments must be non-empty. A null argument throws NullPointerException here.
        assert componentQName.length() > 0;
        assert componentId.length() > 0;

        IStatefulMXMLModel currentModel = UIModel.getInstance().getCurrentMXMLModel();
        // With no current document, nothing can be converted.
        if (currentModel == null)
            return ConvertToPartMethod.NONE;

        ISelectionManager sm = WorkspaceManager.getSelectionManager(currentModel);
        List<? extends IInstance> sel = sm.getSelectionForConvertToComponent();

        return computeConvertToPartMethod(currentModel, sel, componentQName, componentId);
    }


    /**
     * Decisions are made in this order, and the first match wins: a part helper's override, a
     * single assignable instance, then the part class's ancestry (skinnable before DataGroup
     * before Group). Anything else gives NONE.
     */
    private ConvertToPartMethod computeConvertToPartMethod(IStatefulMXMLModel currentModel,
        List<? extends IInstance> sel, String componentQName, String componentId)
    {
        if (!this.canConvertSelection(sel))
            return ConvertToPartMethod.NONE;

        String hostComponent = ModelUtils.getHostComponentClass(currentModel);
        IPartSpecificHelper helper = getPartHelper(hostComponent, componentId);

        ConvertToPartMethod helperResult = helper.computeConvertToPartMethod(currentModel, sel);
        if (helperResult != null)
        {
            return helperResult;
        }

        // if the selection is a single instance that satisfies the part type,
        // don't convert selection to component, just assign it
        if (sel.size() == 1)
        {
            IMXMLItem firstSelectedItem = sel.get(0);
            if (firstSelectedItem instanceof IStatefulComponentInstance) // is also a ComponentInstance
            {
                IBaseComponentInstance ci = (IBaseComponentInstance)currentModel.getBaseItem(firstSelectedItem);
                if (canAssignPart(ci, componentQName))
                {   // Item can satisfy part's the required type. Assign item directly to part.
                    // If the single item already has the part id, there is nothing to do, so NONE
                    // is returned and the command is not offered.
                    if (componentId.equals(ci.getID()))
                        return ConvertToPartMethod.NONE;
                    else
                        return ConvertToPartMethod.ASSIGN_SINGLETON;
                }
            }
        }

        boolean partExtendsSkinnable = false;
        boolean partExtendsDataGroup = false;
        boolean partExtendsGroup = false;
        boolean developerHostComponent = SkinnableComponentManager.getInstance().isCustomSkinnableComponent(
            UIModel.getInstance().getCurrentProject(), hostComponent);
        // OK, we have to go back to the CM to tell if the thing we are assigning
        // is a skinnable component, so let's do that.
        synchronized (CMFactory.getLockObject())
        {
            IClass partClass = CodeModelQueries.getInstance().getCodeModelClassByName(componentQName);
            if (partClass != null)
            {
                partExtendsSkinnable = partClass.isInstanceOf("spark.components.supportClasses.SkinnableComponent");
                partExtendsDataGroup = partClass.isInstanceOf("spark.components.DataGroup");
                partExtendsGroup = partClass.isInstanceOf("spark.components.Group");
            }
        }
        // A skinnable part gets a new skin only if isCatalystSkinnableComponent() also accepts it.
        // Otherwise it falls through to the DataGroup and Group checks.
        if (partExtendsSkinnable && SkinnableComponentManager.getInstance().isCatalystSkinnableComponent(UIModel.getInstance().getCurrentProject(), componentQName))
        {   // create skin
            return ConvertToPartMethod.CREATE_COMPONENT_SKIN;
        }
        else if (partExtendsDataGroup)
        {   // create item renderer
            return ConvertToPartMethod.CREATE_COMPONENT_ITEM_RENDERER;
        }
        else if (partExtendsGroup)
        {   // for a developer host component, group the selection; otherwise create a custom component
            // For Group parts the host decides. A project-defined skinnable host gets the
            // selection grouped and assigned, while any other host gets a new Group subclass.
            if (!developerHostComponent)
            {   // create a Group subclass and replace the selection with an instance of it
                return ConvertToPartMethod.CREATE_CUSTOM_COMPONENT;
            }
            else
            {   // group the selection and assign the group
                return ConvertToPartMethod.ASSIGN_GROUP;
            }
        }

        return ConvertToPartMethod.NONE;
    }


    /**
     * Keys in the per-part token map. KEY_PART_PATH and KEY_PART_TOKEN index the per-subtree lists
     * built by unassignPartsLater().
     */
    private static final String KEY_PART_ID = "partId";
    private static final String KEY_HOST_COMPONENT = "hostComponent";
    private static final String KEY_PART_TOKEN = "token";
    private static final String KEY_HELPER_TOKEN = "helperToken";
    private static final String KEY_PART_PATH = "path";

    private Object unassignPartLater(IMXMLItem part, GeometryHelperCache ghc)
    {
        assert (ModelUtils.isAssignedPart(part));
        Map<String, Object> result = new HashMap<String, Object>();

        // step 0: store host component and part id for later uses
        String hostComponent = ModelUtils.getHostComponentClass(part.getModel());
        result.put(KEY_HOST_COMPONENT, hostComponent);

        String partId = part.getID();
        result.put(KEY_PART_ID, partId);

        // step 1: let the part helper prepare the unassign
        IPartSpecificHelper helper = getPartHelper(hostComponent, partId);
        // The helper prepares its own token now, while the part is still in place.
        // unassignPartNow() hands it back unchanged.
        Object helperToken = helper.unassignPartLater((IComponentInstance) part, ghc);
        result.put(KEY_HELPER_TOKEN, helperToken);

        return result;
    }


    private List<? extends IMXMLItem> unassignPartNow(IComponentInstance possiblePart, Object token,
        GeometryHelperCache ghc, EnumSet<IPartSpecificHelper.UnassignFlag> flags)
            throws ModelEditException, CreateComponentException
    {
        assert(token != null);
        // The token must be the map built by unassignPartLater().
        Map<String, Object> tokenAsType = (Map<String, Object>)token;
        String hostComponent = (String)tokenAsType.get(KEY_HOST_COMPONENT);
        String partId = (String)tokenAsType.get(KEY_PART_ID);
        Object helperToken = tokenAsType.get(KEY_HELPER_TOKEN);

        IStatefulMXMLModel model = (IStatefulMXMLModel)possiblePart.getModel();

        // The helper is chosen from the host component and part id stored in the token, not from
        // the part's current id.
        List<? extends IMXMLItem> result = getPartHelper(hostComponent, partId).unassignPartNow(possiblePart, helperToken, ghc, flags);

        // The filter holds base items because findItemByID() runs on the base model. Only pieces
        // that came out of this unassign lose the part id; any other item holding it keeps it.
        ensureIdNotUsed(model.getBaseModel(), partId, ModelUtils.getBaseItems(result));
        return result;
   }


    /**
     * With a null filter, whatever item holds the id is renamed to an auto-numbered value. With a
     * filter, the item is renamed only if it is in the filter. The effect model is updated for any
     * renamed component instance.
     */
    private void ensureIdNotUsed(IBaseMXMLModel model, String id, Collection<? extends IMXMLItem> filter) throws ModelEditException
    {
        IMXMLItem item = model.findItemByID(id);
        if ((item != null) &&
            ((filter == null) || (filter.contains(item))))
        {
            String uniqueId = model.generateAutoNumberedValue("id", id);
            item.setID(uniqueId);
            // update the effect model for renamed components
            if (item instanceof IComponentInstance)
            {
                new EffectModelFixer().fixupAfterRename(model, id, (IComponentInstance)item);
            }
        }
    }


    private String findCommonUserLabelPrefix(List<? extends IInstance> selection)
    {
        List<String> userLabels = new ArrayList<String>();
        for (IInstance item : selection)
        {
            String userLabel = item.getPrivateAttribute("http://ns.adobe.com/fxg/2008/dt", "userLabel");

            if (userLabel != null)
                userLabels.add(userLabel);
        }

        String commonPrefix = null;
        // Returns null when no selected item has a user label.
        if (!userLabels.isEmpty())
        {
            commonPrefix = StringUtil.findCommonPrefix(userLabels);
        }

        return commonPrefix;
    }

    /**
     * Add a host component metadata string.
     */
    private void addHostComponentMetadata(IBaseMXMLModel skinModel, String hostComponent)
    throws ModelEditException
    {
        IMetadataDescriptor descriptor = MetadataDescriptorFactory.createDescriptorWithSingleValue("HostComponent", hostComponent);
        ArrayList<IMetadataDescriptor> allMetadata = new ArrayList<IMetadataDescriptor>();
        allMetadata.add(descriptor);
        // The metadata is set to a list holding only the HostComponent descriptor.
        skinModel.setMetadata(allMetadata);
    }


    /**
     * add states to the skin model
     */
    private void addStates(IBaseMXMLModel skinModel, List<String> states)
    throws ModelEditException
    {
        IBaseComponentInstance root = (IBaseComponentInstance)skinModel.getRoot();

        for (String state : states)
        {
             // States are added in the order they were listed.
             root.newState(state, null);
        }
    }

    // host components handled by the button helpers
    private static Set<String> buttonLikeComponents = new HashSet<String>();
    static
    {
        buttonLikeComponents.add("spark.components.Button");
        buttonLikeComponents.add("spark.components.CheckBox");
        buttonLikeComponents.add("spark.components.ToggleButton");
        buttonLikeComponents.add("spark.components.RadioButton");
    }


    private IComponentSpecificHelper getComponentHelper(String hostComponentQName)
    {
        if (buttonLikeComponents.contains(hostComponentQName))
            return new ButtonHelpers();
        else if ("spark.components.TextInput".equals(hostComponentQName))
            return new TextInputHelpers();
        else if ("spark.components.HScrollBar".equals(hostComponentQName) ||
                 "spark.components.VScrollBar".equals(hostComponentQName))
            return new ScrollBarHelpers();
        
        // Hosts not listed here get the default helper.
        return new DefaultComponentSpecificHelper();
    }

    private IPartSpecificHelper getPartHelper(String hostComponentQName, String partId)
    {
        if (buttonLikeComponents.contains(hostComponentQName) && "labelDisplay".equals(partId))
            return new ButtonHelpers.LabelFieldHelpers();
        else if ("spark.components.TextInput".equals(hostComponentQName))
        {
            if ("textDisplay".equals(partId))
                return new TextInputHelpers.TextViewHelpers();
            else if ("promptDisplay".equals(partId))
                return new TextInputHelpers.PromptTextHelpers();
        }
        else if ("spark.components.List".equals(hostComponentQName))
        {
            if ("dataGroup".equals(partId))
                return new DataGroupHelpers();
        }
        else if ("spark.components.SkinnableContainer".equals(hostComponentQName))
        {
            if ("contentGroup".equals(partId))
                return new SkinnableContainerHelpers.ContentGroupHelpers();
        }
        return new DefaultPartSpecificHelper();
    }

    /**
     * return true if we should strip layers from the thing we're inserting
     */
    private boolean shouldStripLayers(IMXMLItem destParent)
    {
        while (destParent != null)
        {
            if (destParent instanceof IComponentInstance &&
                ((IComponentInstance)destParent).isVisual() &&
                !((IComponentInstance)destParent).isInstanceOf("spark.components.Application"))
            {
                return true;
            }

            destParent = (IMXMLItem)destParent.getParent();
        }

        return false;
    }


    private String getSwitchClass(IComponentInstance ci, String toASQName, boolean shouldCheckForDevCode)
    {
        if (shouldCheckForDevCode && !StructuralEditApprover.isSwitchClassAllowed(Collections.singletonList(ci), false))
            return null;

        return pickSwitchClassFrom(SIMPLE_TEXT_CONTROLS, ci.getAsClass(), toASQName);
    }


    /**
     * A switch is possible only when fromClass is one of the equivalents. The first equivalent
     * whose class is an instance of toClass wins, which may be fromClass itself. Candidates are
     * tried in insertion order, so RichText is checked before RichEditableText.
     */
    private String pickSwitchClassFrom(Collection<String> equivalents, String fromClass, String toClass)
    {
        if (!equivalents.contains(fromClass))
            return null;

        for (String item : equivalents)
        {
            // Each code model query holds the shared code model lock. The continue leaves the
            // synchronized block and releases the lock before the next candidate.
            synchronized( CMFactory.getLockObject() )
            {
                IClass cmClass = CodeModelQueries.getInstance().getCodeModelClassByName(item);
                if ( ! cmClass.isInstanceOf(toClass))
                    continue;
            }

            return item;
        }

        return null;
    }


}
