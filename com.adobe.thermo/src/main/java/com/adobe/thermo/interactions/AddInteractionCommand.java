/*
 * Command handler that opens the interaction editor at the mouse position when the current
 * artboard selection can take an interaction; it does nothing when no MXML model is open or when
 * DesignContextMenu.canAddInteraction rejects the selection.
 */
package com.adobe.thermo.interactions;

import com.adobe.flexbuilder.mxmlmodel.IInstance;
import com.adobe.flexbuilder.mxmlmodel.ISelectionManager;
import com.adobe.flexbuilder.mxmlmodel.states.IStatefulMXMLModel;
import com.adobe.thermo.contextmenu.DesignContextMenu;
import com.adobe.thermo.core.workspace.WorkspaceManager;
import com.adobe.thermo.interfaces.InteractionsFlexInterface;
import com.adobe.thermo.models.UIModel;

import java.util.List;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Display;

public class AddInteractionCommand extends AbstractHandler
{
    @Override
    public Object execute(ExecutionEvent event) throws ExecutionException
    {
        IStatefulMXMLModel currentModel = UIModel.getInstance().getCurrentMXMLModel();
        if (currentModel != null)
        {
            ISelectionManager sm = WorkspaceManager.getSelectionManager(currentModel);
            List<? extends IInstance> artboardSelection = sm.getSelectionForArtboard();
        
            // The selection comes from the selection manager WorkspaceManager gives for the
            // current model, and the editor receives the cursor location from the current SWT
            // display, so this must run on the UI thread.
            if (DesignContextMenu.canAddInteraction(artboardSelection))
            {
                // Figure out where to show the editor.
                Point cursor = Display.getCurrent().getCursorLocation();
        
                // Invoke the interactions hooks.
                InteractionsFlexInterface.getInstance().showEditor(cursor);
            }
        }
        // Handlers report no result value here, so null is returned on every path.
        return null;
    }
}
