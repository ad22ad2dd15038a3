/*
 * Builds select-all and deselect-all actions for the artboard, registers them with the shared
 * global edit actions, and adds the global edit and undo/redo actions to the given action bars.
 * Each action first defers to the rich text editor when it can handle the operation, and otherwise
 * works on the selection manager of the current MXML model. Two listeners recompute the deselect
 * action's enabled state through updateDeselectEnabledState: one on model selection changes and
 * one on rich text selection changes. The constructor creates and registers the actions before it
 * adds the global edit actions to the bars.
 */
package com.adobe.thermo.artboard;

import com.adobe.flexbuilder.mxmlmodel.IInstance;
import com.adobe.flexbuilder.mxmlmodel.IMXMLModel;
import com.adobe.flexbuilder.mxmlmodel.ISelectionManager;
import com.adobe.thermo.core.keyboard.GlobalEditActions;
import com.adobe.thermo.core.workspace.WorkspaceManager;
import com.adobe.thermo.models.UIModel;
import com.adobe.thermo.undo.GlobalUndoRedoActions;
import com.adobe.thermo.utils.ModelSelectionListener;

import java.util.List;

import org.eclipse.jface.action.Action;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IActionBars;


/**
 * Contains actions that the ArtBoard displays, like
 * Select All/Deselect All and Undo/Redo.
 * 
 */
public class ArtBoardActions
{
	
	/**
	 * constructor.
	 * 
	 * @param inActionBars action bars to initialize with actions.
	 */
	public ArtBoardActions(IActionBars inActionBars, Shell shell)
	{
		/*
		 * Setup actions.
		 */
		createActions(inActionBars, shell);
		
		/*
		 * Add the global edit actions to the action bars.
		 */
		GlobalEditActions.getInstance().addToActionBars(inActionBars); 	
	}
	
	/**
	 * Used to create the actions.
	 * 
	 * @param inActionBars operative action bars.
	 */
	private void createActions(IActionBars inActionBars, Shell shell)
	{
	    // Both actions are assigned before either listener starts, because the listener callbacks
	    // call setEnabled on myDeselectAllAction.
	    this.mySelectAllAction = new SelectAllAction();
	    this.myDeselectAllAction = new DeselectAllAction();
	    GlobalEditActions.getInstance().registerArtBoardSelectActions(mySelectAllAction, myDeselectAllAction);
	    // Both listener fields are field initializers, so they already exist when the constructor
	    // body reaches this method.
	    selectionListener.startListening();
	    ArtBoardRichTextEditor.getInstance().addListener(richTextSelectionListener);
	    
	    /*
	     * Create and register the undo/redo action items.
	     */
	    this.myUndoRedoActions = GlobalUndoRedoActions.getInstance();
	    // The undo/redo actions come from a shared instance, so this step only adds them to these
	    // bars and creates nothing new.
	    this.myUndoRedoActions.addToActionBars(inActionBars); 	
	}
	
	private class SelectAllAction extends Action {

		public SelectAllAction()
		{
			
		}
		
		@Override
		public void run()
		{
			// The rich text editor takes priority: while it can select all, the artboard item
			// selection is left alone.
			if (ArtBoardRichTextEditor.EditOperations.canSelectAll())
				ArtBoardRichTextEditor.EditOperations.selectAll();
			else
			{
				UIModel model = UIModel.getInstance();
				ISelectionManager selectionManager = WorkspaceManager.getSelectionManager(model.getCurrentMXMLModel());
				// When the current model has no selection manager, the action does nothing.
				if (selectionManager != null)
					selectionManager.selectAll();
			}
		}
	}
	
	private class DeselectAllAction extends Action {
		
		
		public DeselectAllAction()
		{
			
		}
		
		@Override
		public void run() 
		{
			// Mirrors SelectAllAction: rich text deselection takes priority over clearing the item
			// selection.
			if (ArtBoardRichTextEditor.EditOperations.canDeselectAll())
				ArtBoardRichTextEditor.EditOperations.deselectAll();
			else
			{
				UIModel model = UIModel.getInstance();
				ISelectionManager selectionManager = WorkspaceManager.getSelectionManager(model.getCurrentMXMLModel());
				selectionManager.clear();
			}
		}
	}
	
	/**
	 * Sets the enabled state in three cases. While rich text editing is active, it follows the
	 * editor's canDeselectAll. With no selection manager, it is disabled. Otherwise it is enabled
	 * only when the artboard selection is non-empty: for example, two selected instances enable it
	 * and none disable it.
	 */
	private void updateDeselectEnabledState(ISelectionManager selectionManager)
	{
        if (ArtBoardRichTextEditor.getInstance().isEditing())
        {
            this.myDeselectAllAction.setEnabled(ArtBoardRichTextEditor.EditOperations.canDeselectAll());
        }
        else if (selectionManager == null)
        {
        	this.myDeselectAllAction.setEnabled(false);
        }
        else
        {
            List<? extends IInstance> selection = selectionManager.getSelectionForArtboard();
            this.myDeselectAllAction.setEnabled(!selection.isEmpty());
        }
	    
	}
	
	/**
	 * The base listener supplies the current selection manager, which may be null;
	 * updateDeselectEnabledState handles that case.
	 */
	private ModelSelectionListener selectionListener = new ModelSelectionListener()
	{
        protected void handleSelectionChange()
        {
            final ISelectionManager selectionManager = this.getCurrentSelectionManager();
            updateDeselectEnabledState(selectionManager);
        }
	};
	
	/**
	 * Only selectionChanged reacts; the other editor events leave the enabled state as it is.
	 */
	private ArtBoardRichTextEditor.IListener richTextSelectionListener = new ArtBoardRichTextEditor.IListener()
	{

        public void editCancelled()
        {
            
        }

        public void editCommitted()
        {
            
        }

        public void editStarted()
        {
            
        }

        public void propertyChanged()
        {
            
        }

        public void selectionChanged()
        {
            // Without a current part and an active surface, nothing is updated and the previous
            // enabled state stays.
            if (ArtBoardPart.getCurrentInstance() != null && 
                ArtBoardPart.getCurrentInstance().getActiveSurface() != null)
            {
                final IMXMLModel model = ArtBoardPart.getCurrentInstance().
                                                        getActiveSurface().
                                                            getMXMLModel();    
                final ISelectionManager selectionManager;
                
                // A surface with no model passes null, which disables deselect unless rich text
                // editing is active.
                if (model != null)
                    selectionManager = WorkspaceManager.getSelectionManager(model);
                else
                    selectionManager = null;
                
                updateDeselectEnabledState(selectionManager);
            }
        }
	        
	};
	

	
	
	/**
	 * Assigned in createActions; the deselect action's enabled state is rewritten by both
	 * listeners.
	 */
	private Action mySelectAllAction;
	private Action myDeselectAllAction;
	
	

	/**
	 * UndoRedo actions.
	 */
	private GlobalUndoRedoActions myUndoRedoActions;
}
