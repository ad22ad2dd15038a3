/*
 * Singleton menu item that is always enabled and refreshes the current artboard. Any Throwable
 * raised by the refresh is logged rather than propagated to the menu system.
 */
package com.adobe.thermo.artboard;

import com.adobe.flexbuilder.util.logging.GlobalLog;
import com.adobe.thermo.menus.UpdatableMenuItem;

public class RefreshArtBoardMenuItem extends UpdatableMenuItem 
{    
    public static UpdatableMenuItem getInstance() 
    {
        return instance;
    }
    
    private static UpdatableMenuItem instance = new RefreshArtBoardMenuItem();
    
    /**
     * The private constructor leaves the static instance as the only object.
     */
    private RefreshArtBoardMenuItem()
    {
    }

    @Override
    public String getCommandName() 
    {
        return "com.adobe.thermo.RefreshArtboard";
    }

    @Override
    public boolean computeEnabled() 
    {
        return true;
    }

    @Override
    public void execute() 
    {
        try {
            ArtBoardPart.getCurrentInstance().refreshArtBoard();
        } 
        catch (Throwable ex) {
            GlobalLog.log("Error refreshing artboard", ex);
        }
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
