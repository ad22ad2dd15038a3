/*
 * Keeps the Convert to Part submenu in step with the skin being edited. updateUI runs on
 * design-stack and workspace changes. It empties the existing submenu and refills it with one
 * action per part option from CreateComponentMenus.getPartOptions. The menu is left empty when no
 * MXML model is open or no parts exist. Each time the menu opens, menuAboutToShow sets every part
 * action's enablement and label, so labels are not computed when items are built.
 */
package com.adobe.thermo.createcomponent;

import com.adobe.thermo.application.actions.ThermoActionManager;
import com.adobe.thermo.core.workspace.WorkspaceManager;
import com.adobe.thermo.menus.IUpdatableUI;
import com.adobe.thermo.models.UIModel;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;

public class ConvertToPartMenu implements IMenuListener, IUpdatableUI
{
    /**
     * Created lazily on the first getInstance call.
     */
    private static ConvertToPartMenu instance;
    public static ConvertToPartMenu getInstance()
    {
        if (instance == null)
            instance = new ConvertToPartMenu();

        return instance;
    }

    @Override
    public void updateUI()
    {
        MenuManager menu = ThermoActionManager.getExistingSubmenu("com.adobe.thermo.createcomponent.convertToPart");
        menu.addMenuListener(this);
        // Clearing first means that items from the previous skin do not remain after a switch.
        menu.removeAll();
        if (UIModel.getInstance().getCurrentMXMLModel() != null)
        {
            CreateComponentMenus.MenuInfo menuInfo = CreateComponentMenus.getPartOptions();
            // getPartOptions returns null when the skin has no host component class or no parts;
            // the menu is then left empty.
            if (menuInfo != null)
            {
                for (CreateComponentMenus.ConvertOption partOption : menuInfo.items)
                    menu.add(new ConvertToPartAction(partOption));
            }
        }
        // With false, only the menu structure is rebuilt from the new items, instead of forcing
        // every child item to refresh.
        menu.update(false);
    }

    @Override
    public boolean wantsUpdateOnDesignStackChange()
    {
        return true;
    }
    @Override
    public boolean wantsUpdateOnSelectionChange()
    {
        return false;
    }
    @Override
    public boolean wantsUpdateOnWindowChange()
    {
        return false;
    }
    @Override
    public boolean wantsUpdateOnWorkspaceChange()
    {
        return true;
    }
    @Override
    public boolean wantsUpdateOnCurrentDocumentChange()
    {
        return false;
    }

    @Override
    public void menuAboutToShow(IMenuManager manager)
    {
        // In the code workspace every part action is disabled, whatever the selection.
        boolean isCorrectWorkspace = WorkspaceManager.getInstance().getWorkspace() != WorkspaceManager.UIWorkspaceType.CODE;

        for (IContributionItem item : manager.getItems())
        {
            if (item instanceof ActionContributionItem)
            {
                // The cast relies on every action item being a ConvertToPartAction, which holds as
                // long as updateUI is the only code adding to this submenu.
                ConvertToPartAction pmc = (ConvertToPartAction) ((ActionContributionItem) item).getAction();
                // Enablement is checked per part through canConvertSelectionToPart, using the
                // option's class and part id.
                pmc.setEnabled(isCorrectWorkspace && pmc.partOption.canConvertToPart());
                pmc.updateText();
            }
        }
    }

    private static class ConvertToPartAction extends Action
    {
        public CreateComponentMenus.ConvertOption partOption;
        public ConvertToPartAction(CreateComponentMenus.ConvertOption partOption)
        {
            this.partOption = partOption;
        }

        public void updateText()
        {
            setText(partOption.getLabel());
        }

        public void run()
        {
            // Passes the part's class and its name, stored as partId, to convert the current
            // selection into that skin part.
            CreateComponentCommands.getInstance().convertSelectionToPart(partOption.asClass, partOption.partId);
        }
    }
}
