/*
 * Builds the Convert to Component submenu once and keeps its items current each time it opens.
 * init fills the submenu from CreateComponentMenus.getComponentOptions, wrapping each option in a
 * ConvertToComponentAction, and registers a listener. On each open, that listener refreshes
 * labels, adds or removes the developer entry, and sets enablement from the current model's
 * selection. Actions for Button, TextInput and the custom option also store themselves in static
 * fields, so the command-handler entry points can refresh state and run them without opening the
 * menu. init must run before any menu open or entry-point call, since both read the static manager
 * and action fields.
 */
package com.adobe.thermo.createcomponent;

import com.adobe.flexbuilder.mxmlmodel.IInstance;
import com.adobe.flexbuilder.mxmlmodel.IMXMLModel;
import com.adobe.flexbuilder.mxmlmodel.ISelectionManager;
import com.adobe.thermo.application.actions.IThermoMenuConstants;
import com.adobe.thermo.application.actions.ThermoActionManager;
import com.adobe.thermo.core.workspace.WorkspaceManager;
import com.adobe.thermo.models.UIModel;
import com.adobe.thermo.project.SkinnableComponentManager;

import java.util.List;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;

public class ConvertToComponentMenu implements IMenuListener
{
    /**
     * Id given to the developer-dialog action so that updateMenuItems can find and remove it by id
     * later.
     */
    private static final String M_DEVELOPER_OPTION = "com.adobe.thermo.createcomponent.convertToComponent.developerOption";
    /**
     * Submenu built by init and shared by updateMenuItems and the static entry points; it is null
     * until init runs.
     */
    private static MenuManager manager;

    public static void init()
    {
        MenuManager menu = ThermoActionManager.getSubmenu(IThermoMenuConstants.M_MODIFY_CONVERTTOCOMPONENT_LABEL, "com.adobe.thermo.createcomponent.convertToComponent");
        CreateComponentMenus.MenuInfo menuInfo = CreateComponentMenus.getComponentOptions();
        for (CreateComponentMenus.ConvertOption compOption : menuInfo.items)
        {
            // Separator options become JFace separators and every other option becomes an action.
            // An action gets no text here; updateText sets its label when the menu shows.
            if (compOption.isSeparator)
                menu.add(new Separator());
            else
                menu.add(new ConvertToComponentAction(compOption));
        }
        // Separator placed after all the options; an entry that updateMenuItems appends later goes
        // after it.
        menu.add(new Separator());
        // Labels and enablement are set only through this listener, so without it the items would
        // keep no text.
        menu.addMenuListener(new ConvertToComponentMenu());
        manager = menu;
    }

    /**
     * Private, so only init creates the listener.
     */
    private ConvertToComponentMenu() { }

    @Override
    public void menuAboutToShow(IMenuManager manager)
    {
        // The listener is only added to the stored submenu, so the argument should be that same
        // manager; updateMenuItems ignores it and uses the static field.
        assert manager == ConvertToComponentMenu.manager;
        updateMenuItems();
    }

    /**
     * Syncs the submenu with the current project and selection. It first adds or removes the
     * developer entry, then computes one enabled flag and applies it to every action item. The
     * command entry points also call it, so enablement is current before an action runs.
     */
    private static void updateMenuItems()
    {
        // Visibility check is based off of whether we found any customSkinnableComponents
        List<String> cscList = SkinnableComponentManager.getInstance()
                .getCustomSkinnableComponents(UIModel.getInstance().getCurrentActionScriptProject());
        // An empty list gives false, so an existing developer entry is removed on this open.
        boolean doShowCSC = cscList.size() > 0;

        IContributionItem devOpt = manager.find(M_DEVELOPER_OPTION);
        // The entry is added only when missing and removed only when present, so repeated opens do
        // not stack copies of it.
        if (doShowCSC && (devOpt == null))
        {
            IAction devAction = new ConvertToComponentAction(CreateComponentMenus.ConvertOption.devComponent);
            // find and remove look the entry up by this id on later opens.
            devAction.setId(M_DEVELOPER_OPTION);
            manager.add(devAction);
        }
        else if (!doShowCSC && (devOpt != null))
        {
            manager.remove(M_DEVELOPER_OPTION);
        }

        // Now enable/disable the menu items based on the current model/selection

        boolean isEnabled = false;

        IMXMLModel currentModel = UIModel.getInstance().getCurrentMXMLModel();
        // With no open MXML model, isEnabled stays false and every action is disabled.
        if (currentModel != null)
        {
            ISelectionManager sm = WorkspaceManager.getSelectionManager(currentModel);
            List<? extends IInstance> sel = sm.getSelectionForConvertToComponent();

            // The code workspace disables all items even when the selection could be converted.
            if (WorkspaceManager.getInstance().getWorkspace() == WorkspaceManager.UIWorkspaceType.CODE)
            {
                isEnabled = false;
            }
            else
            {
                isEnabled = CreateComponentCommands.getInstance().canConvertSelection(sel);
            }
        }

        // Every action item gets the same flag, so the developer entry is disabled as well
        // whenever the selection cannot be converted.
        for (IContributionItem item : manager.getItems())
        {
            if (item instanceof ActionContributionItem)
            {
                IAction action = ((ActionContributionItem) item).getAction();
                // Actions of other types keep their text but still receive the shared enabled
                // flag.
                if (action instanceof ConvertToComponentAction)
                {
                    ((ConvertToComponentAction) action).updateText();
                }
                action.setEnabled(isEnabled);
            }
        }
    }

    /**
     * Menu action tied to one ConvertOption. The constructor records the action in a static field
     * when it is the Button, TextInput or custom option, and run dispatches on the option's flags.
     */
    private static class ConvertToComponentAction extends Action
    {
        public CreateComponentMenus.ConvertOption compOption;

        public ConvertToComponentAction(CreateComponentMenus.ConvertOption compOption)
        {
            this.compOption = compOption;

            // Command group support
            if (!compOption.isDeveloperDialog)
            {
                // Matching is by exact qualified class name. Each new action for the same option
                // overwrites the stored field, so the command handlers reach only the most
                // recently built one.
                if (compOption.asClass.equals("spark.components.Button"))
                {
                    convertToButtonAction = this;
                    // The action definition id associates the action with its command, so key
                    // bindings for that command reach this action.
                    setActionDefinitionId("com.adobe.thermo.createcomponent.Button");
                }
                else if (compOption.asClass.equals("spark.components.TextInput"))
                {
                    convertToTextInputAction = this;
                    setActionDefinitionId("com.adobe.thermo.createcomponent.TextInput");
                }
                else if (compOption.isCustomComponent)
                {
                    convertToCustomAction = this;
                    setActionDefinitionId("com.adobe.thermo.createcomponent.CustomComponent");
                }
            }
        }

        public void updateText()
        {
            setText(compOption.getLabel());
        }

        @Override
        public void run()
        {
            // The custom flag is checked before the developer flag; the shown ConvertOption
            // constructors never set both on one option.
            if (compOption.isCustomComponent)
                CreateComponentCommands.getInstance().convertSelectionToCustomComponent(compOption.asClass, true);
            else if (compOption.isDeveloperDialog)
                CreateComponentCommands.getInstance().selectDeveloperComponentDlg();
            else
                CreateComponentCommands.getInstance().convertSelectionToComponent(compOption.asClass, true);
        }
    }

    // Convert to Button, TextInput and custom component.
    // Invoked from the command handlers.

    private static Action convertToButtonAction;
    /**
     * These fields stay null until init builds the matching actions.
     */
    private static Action convertToTextInputAction;
    private static Action convertToCustomAction;

    /**
     * Refreshes enablement first, because the flags may be stale since the menu last opened. It
     * then runs the action only if the current selection allows; otherwise it does nothing.
     */
    static void convertToButton()
    {
        updateMenuItems();
        if (convertToButtonAction.isEnabled())
            convertToButtonAction.run();
    }
    static void convertToTextInput()
    {
        updateMenuItems();
        if (convertToTextInputAction.isEnabled())
            convertToTextInputAction.run();
    }

    /**
     * Same refresh-then-run pattern, for the Group option built as the custom component.
     */
    static void convertToCustom()
    {
        updateMenuItems();
        if (convertToCustomAction.isEnabled())
            convertToCustomAction.run();
    }
}
