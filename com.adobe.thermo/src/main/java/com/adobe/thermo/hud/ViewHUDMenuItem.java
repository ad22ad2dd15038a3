/*
 * Menu item that shows whether the floating HUD is open and toggles it; it is enabled only while
 * the current perspective belongs to the design workspace. It listens to HUDCommands, so its
 * checked state refreshes on any open-state change, including ones not made through this menu.
 */
package com.adobe.thermo.hud;

import com.adobe.thermo.core.workspace.WorkspaceManager;
import com.adobe.thermo.core.workspace.WorkspaceManager.UIWorkspaceType;
import com.adobe.thermo.menus.UpdatableMenuItem;
import com.adobe.thermo.workspace.SwitchCodeDesignMenuItem;

public class ViewHUDMenuItem extends UpdatableMenuItem implements HUDCommands.IHUDListener
{
    public static UpdatableMenuItem getInstance()
    {
        return instance;
    }
    /**
     * Created eagerly when the class loads; the constructor registers with HUDCommands, creating
     * that singleton if needed.
     */
    private static UpdatableMenuItem instance = new ViewHUDMenuItem();

    @Override
    public String getCommandName()
    {
        return "com.adobe.thermo.view.HUD";
    }

    public boolean computeChecked()
    {
        return HUDCommands.getInstance().isHUDOpen();
    }

    @Override
    public boolean computeEnabled()
    {
        UIWorkspaceType currentWorkspace = WorkspaceManager.getWorkspace(SwitchCodeDesignMenuItem.getCurrentPerspective());
        if (currentWorkspace == UIWorkspaceType.DESIGN)
            return true;
        else
            return false;
    }
    
    @Override
    public boolean wantsUpdateOnDesignStackChange()
    {
        return false;
    }
    
    public boolean wantsUpdateOnSelectionChange()
    {
        return false;
    }
    
    public boolean wantsUpdateOnWindowChange()
    {
        return false;
    }
    
    @Override
    public boolean wantsUpdateOnWorkspaceChange()
    {
        return true;
    }

    public void hudOpenChanged(boolean userChange)
    {
        updateUI();
    }
    
    @Override
    public void execute()
    {
        boolean oldVal = HUDCommands.getInstance().isHUDOpen();
        // Toggles as a user change, so the new state is saved to the preference.
        HUDCommands.getInstance().setHUDOpen(!oldVal, true);
    }

    /** Singleton class. */
    private ViewHUDMenuItem()
    {
        HUDCommands.getInstance().addHUDListener(this);
    }
}
