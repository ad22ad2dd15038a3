/*
 * A lazily created singleton menu command that removes constraints from all selected items through
 * GeometryCommands. It is enabled only when the current model's artboard selection is non-empty,
 * and it is recomputed on selection changes but not on window changes. Edit failures are logged
 * instead of being thrown to the menu.
 */
package com.adobe.thermo.utils;

import com.adobe.flexbuilder.designmodel.ModelEditException;
import com.adobe.flexbuilder.mxmlmodel.IInstance;
import com.adobe.flexbuilder.mxmlmodel.ISelectionManager;
import com.adobe.flexbuilder.mxmlmodel.states.IStatefulMXMLModel;
import com.adobe.flexbuilder.util.logging.GlobalLog;
import com.adobe.thermo.core.workspace.WorkspaceManager;
import com.adobe.thermo.geometry.GeometryCommands;
import com.adobe.thermo.menus.UpdatableMenuItem;
import com.adobe.thermo.models.UIModel;

import java.util.List;

public class UnConstrainMenuItem extends UpdatableMenuItem
{
    private static UnConstrainMenuItem _instance = null;
    private static final String commandName = "com.adobe.thermo.graphics.UnConstrain";

    public static UnConstrainMenuItem getInstance()
    {
        if (_instance == null)
            _instance = new UnConstrainMenuItem();
        
        return _instance;
    }
    
    public boolean computeEnabled()
    {
        // The selection is read from the selection manager of the current stateful MXML model.
        final IStatefulMXMLModel currentModel = UIModel.getInstance().getCurrentMXMLModel();
        ISelectionManager sm = WorkspaceManager.getSelectionManager(currentModel);
        List<? extends IInstance> sel = sm.getSelectionForArtboard();
        // A null or empty artboard selection disables the item.
        if (sel != null && sel.size() > 0)
            return true;
        return false;
    }
    
    public void execute()
    {
        try
        {
            GeometryCommands.getInstance().unconstrainSelectionAll();
        }
        catch (ModelEditException e)
        {
            // The failure is logged together with its exception, and execute returns normally.
            GlobalLog.log("Error unconstraining the selected items", e);
        }

    }
    
    public String getCommandName()
    {
        return commandName;
    }

    public boolean wantsUpdateOnSelectionChange() 
    {
        return true;
    }

	public boolean wantsUpdateOnWindowChange() 
    {
        return false;
    }
    
}
