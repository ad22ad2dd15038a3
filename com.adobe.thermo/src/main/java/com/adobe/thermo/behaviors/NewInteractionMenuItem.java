/*
 * Lazily created singleton menu item whose enabled state is held in _enabled, which defaults to
 * true. Its execute does nothing. setEnabled stores the flag and pushes it to the registered
 * action, and computeEnabled reports the stored flag on later refreshes.
 */
package com.adobe.thermo.behaviors;

import com.adobe.thermo.application.actions.ThermoActionManager;
import com.adobe.thermo.menus.UpdatableMenuItem;

import org.eclipse.jface.action.IAction;

public class NewInteractionMenuItem extends UpdatableMenuItem
{
    private static final String COMMAND_NAME = "com.adobe.thermo.behaviors.NewInteraction";
    private static NewInteractionMenuItem _instance = null;
    /**
     * Source of truth for enablement; it survives even when no action is registered yet.
     */
    private boolean _enabled = true;

    private NewInteractionMenuItem() {}
    
    public static NewInteractionMenuItem getInstance()
    {
        if (_instance == null)
            _instance = new NewInteractionMenuItem();
        return _instance;
    }
    

    @Override
    public boolean computeEnabled()
    {
        return _enabled;
    }

    @Override
    public void execute()
    {
    }

    @Override
    public String getCommandName()
    {
        return COMMAND_NAME;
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
    
    public void setEnabled( boolean enabled )
    {
        _enabled = enabled;
        IAction itemAction = ThermoActionManager.getAction(getCommandName());
        // When no action exists yet, only the stored flag changes; computeEnabled reports it
        // later.
        if (itemAction != null )
            itemAction.setEnabled( _enabled );
    }

}
