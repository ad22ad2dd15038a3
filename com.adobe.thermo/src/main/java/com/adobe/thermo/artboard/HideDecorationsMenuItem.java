/*
 * Singleton menu item that toggles selection decorations on the current artboard. showSelection
 * starts true. execute flips it, passes it to the current ArtBoardPart and refreshes the UI.
 * computeEnabled relabels the action to offer the opposite of the current state, and enables it
 * only in the design workspace. The item refreshes on workspace changes but not on selection or
 * window changes.
 */
package com.adobe.thermo.artboard;

import com.adobe.thermo.application.actions.Messages;
import com.adobe.thermo.application.actions.ThermoActionManager;
import com.adobe.thermo.core.workspace.WorkspaceManager;
import com.adobe.thermo.menus.UpdatableMenuItem;
import com.adobe.thermo.workspace.SwitchCodeDesignMenuItem;

import org.eclipse.jface.action.IAction;

public class HideDecorationsMenuItem extends UpdatableMenuItem 
{    
    public static UpdatableMenuItem getInstance() 
    {
        return instance;
    }
    
    private static UpdatableMenuItem instance = new HideDecorationsMenuItem();

    @Override
    public String getCommandName() 
    {
        return "com.adobe.thermo.view.HideShowDecorations";
    }
    
    /**
     * True while decorations are shown; it is shared by the label logic in computeEnabled and by
     * execute.
     */
    private boolean showSelection = true;
    
    @Override
    public boolean computeEnabled() 
    {
        IAction itemAction = ThermoActionManager.getAction(getCommandName());
        // The label names the next action: while decorations show, the menu offers "Hide",
        // otherwise "Show".
        if(showSelection) {
            itemAction.setText(Messages.getString("Actions.HideDecorations"));
        } else {
            itemAction.setText(Messages.getString("Actions.ShowDecorations"));
        }
        
        // Any workspace other than DESIGN disables the item, although the label is still updated.
        WorkspaceManager.UIWorkspaceType currentWorkspace = 
            WorkspaceManager.getWorkspace(SwitchCodeDesignMenuItem.getCurrentPerspective());
        if(currentWorkspace == WorkspaceManager.UIWorkspaceType.DESIGN) {
            return true;
        }
        
        return false;
    }

    @Override
    public void execute() 
    {
        showSelection = !showSelection;
        ArtBoardPart.getCurrentInstance().showSelection(showSelection);
        // updateUI lets computeEnabled run again, so the label flips to match the new state.
        updateUI();
    }
    
    @Override 
    public boolean wantsUpdateOnWorkspaceChange()
    {
        return true;
    }
    
    public boolean wantsUpdateOnSelectionChange() 
    {
        return false;
    }
    
    public boolean wantsUpdateOnWindowChange() 
    {
        return false;
    }
}
