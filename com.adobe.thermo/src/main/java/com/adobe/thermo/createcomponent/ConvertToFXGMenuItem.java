/*
 * Single shared menu item that converts the current artboard selection to an FXG asset.
 * computeEnabled gets the selection from the current MXML model's selection manager and asks
 * OptimizedGraphicCommands whether it can be converted; it returns false when no model is open.
 * execute hands the conversion to the same commands object. The item asks to be updated on
 * selection change but not on window change, so its enablement follows the selection.
 */
package com.adobe.thermo.createcomponent;

import com.adobe.flexbuilder.mxmlmodel.ISelectionManager;
import com.adobe.flexbuilder.mxmlmodel.states.IStatefulMXMLModel;
import com.adobe.thermo.core.workspace.WorkspaceManager;
import com.adobe.thermo.menus.IUpdatableUI;
import com.adobe.thermo.menus.UpdatableMenuItem;
import com.adobe.thermo.models.UIModel;

public class ConvertToFXGMenuItem extends UpdatableMenuItem
{
    /**
     * Created eagerly when the class loads; getInstance returns it typed as IUpdatableUI.
     */
    private static ConvertToFXGMenuItem instance = new ConvertToFXGMenuItem();

    public static IUpdatableUI getInstance()
    {
        return instance;
    }

    @Override
    public String getCommandName()
    {
        return "com.adobe.thermo.createcomponent.ConvertToFXG";
    }

    @Override
    public void execute()
    {
        OptimizedGraphicCommands.getInstance().convertSelectionToFXGAsset();
    }

    @Override
    public boolean computeEnabled()
    {
        IStatefulMXMLModel model = UIModel.getInstance().getCurrentMXMLModel();
        if (model != null)
        {
            ISelectionManager sm = WorkspaceManager.getSelectionManager(model);
            if (OptimizedGraphicCommands.getInstance().canConvertSelectionToFXGAsset(sm.getSelectionForArtboard(), false))
            {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean wantsUpdateOnSelectionChange()
    {
        return true;
    }

    @Override
    public boolean wantsUpdateOnWindowChange()
    {
        return false;
    }

}
