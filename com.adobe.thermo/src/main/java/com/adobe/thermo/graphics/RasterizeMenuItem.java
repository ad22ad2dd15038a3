/*
 * Menu item for rasterizing. execute and computeEnabled use the same test: an open model whose
 * artboard selection passes canRasterize. execute does nothing whenever the item would be
 * disabled. rasterize then reads the model and the artboard selection again. The item refreshes on
 * selection changes but not on window changes.
 */
package com.adobe.thermo.graphics;

import com.adobe.flexbuilder.mxmlmodel.states.IStatefulMXMLModel;
import com.adobe.thermo.core.workspace.WorkspaceManager;
import com.adobe.thermo.menus.IUpdatableUI;
import com.adobe.thermo.menus.UpdatableMenuItem;
import com.adobe.thermo.models.UIModel;

public class RasterizeMenuItem extends UpdatableMenuItem { 
    
    /**
     * Created eagerly; getInstance returns it typed as IUpdatableUI.
     */
    private static RasterizeMenuItem instance = new RasterizeMenuItem();

    public static IUpdatableUI getInstance() {
        return instance;
    }

    
    public String getCommandName() {
        return "com.adobe.thermo.graphics.Rasterize";
    }

    public void execute() {
        IStatefulMXMLModel model = UIModel.getInstance().getCurrentMXMLModel();
        if (model != null && GraphicsCommands.getInstance().canRasterize(WorkspaceManager.getSelectionManager(model).getSelectionForArtboard())) {
            GraphicsCommands.getInstance().rasterize();
        }
    }
    
    public boolean computeEnabled() {
        IStatefulMXMLModel model = UIModel.getInstance().getCurrentMXMLModel();
        if (model != null && GraphicsCommands.getInstance().canRasterize(WorkspaceManager.getSelectionManager(model).getSelectionForArtboard())) {
            return true;
        }
        return false;
    }

    public boolean wantsUpdateOnSelectionChange() {
        return true;
    }

    public boolean wantsUpdateOnWindowChange() {
        return false;
    }
}
