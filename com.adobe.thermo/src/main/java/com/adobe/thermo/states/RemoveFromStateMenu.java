/*
 * Builds the "remove from state" submenu, with one entry per state, each removing the current
 * selection from that state. updateUI reads the current stateful model and its selection, maps the
 * selection to base instances, and rebuilds the entries through render. It runs when the menu is
 * about to open, on the update events it opts into, and on every change to the current base model.
 * The singleton holds a model listener and the base model it is attached to as shared state
 * between calls.
 */
package com.adobe.thermo.states;

import com.adobe.flexbuilder.designmodel.DesignModelEvent;
import com.adobe.flexbuilder.designmodel.IDesignModelListener;
import com.adobe.flexbuilder.mxmlmodel.IBaseMXMLItem;
import com.adobe.flexbuilder.mxmlmodel.IBaseMXMLModel;
import com.adobe.flexbuilder.mxmlmodel.IInstance;
import com.adobe.flexbuilder.mxmlmodel.ModelUtils;
import com.adobe.flexbuilder.mxmlmodel.states.IStatefulMXMLModel;
import com.adobe.flexbuilder.util.CollectionsUtil;
import com.adobe.thermo.UI;
import com.adobe.thermo.application.actions.ThermoActionManager;
import com.adobe.thermo.core.workspace.WorkspaceManager;
import com.adobe.thermo.menus.IUpdatableUI;
import com.adobe.thermo.models.UIModel;

import java.util.List;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;

public class RemoveFromStateMenu implements IMenuListener, IUpdatableUI
{

	public static RemoveFromStateMenu getInstance() { return _instance; }
	
	private static RemoveFromStateMenu _instance = new RemoveFromStateMenu();

	private RemoveFromStateMenu()
	{
	}
	
	/**
	 * Re-renders the submenu after each model change so labels and enabled flags follow the edit;
	 * the about-to-change event is ignored.
	 */
	private IDesignModelListener modelListener = new IDesignModelListener()
	{
		public void modelAboutToBeChanged(DesignModelEvent event) {}
		public void modelChanged(DesignModelEvent event)
		{
			updateUI();
		}
	};
	
	/**
	 * Base model that modelListener is attached to, or null when none is.
	 */
	private IBaseMXMLModel currentModel;

	public void updateUI()
	{
		MenuManager menu = ThermoActionManager.getExistingSubmenu("com.adobe.thermo.states.removeFromState");
		menu.addMenuListener(this);
		
        IStatefulMXMLModel model = UIModel.getInstance().getCurrentMXMLModel();
        List<? extends IInstance> baseSelection = null;
        if(model != null)
        {
        	List<? extends IInstance> stSelection = WorkspaceManager.getSelectionManager(model).getSelection(false, false, true, true, false);
            baseSelection = ModelUtils.getBaseInstances(stSelection);
        }

        render(menu, model, baseSelection);
        
        // Listen
        IBaseMXMLModel newBaseModel = model == null ? null : model.getBaseModel();
        // The listener moves only when the base model differs from the tracked one, so repeated
        // updates do not attach it again; it is detached from the old model first, and when no
        // model is open it is only removed.
        if (newBaseModel != currentModel)
        {
            if (currentModel != null)
                currentModel.removeModelListener(modelListener);
            currentModel = newBaseModel;
            if (currentModel != null)
                currentModel.addModelListener(modelListener);
        }		
	}

	public void menuAboutToShow(IMenuManager manager)
	{
		updateUI();
	}
	
    public boolean wantsUpdateOnDesignStackChange()
    {
        return true;
    }
    
	public boolean wantsUpdateOnSelectionChange()
	{
		return true;
	}
	
	public boolean wantsUpdateOnWindowChange()
	{
		return false;
	}

	public boolean wantsUpdateOnWorkspaceChange()
	{
		return true;
	}

	public boolean wantsUpdateOnCurrentDocumentChange()
	{
		return false;
	}

	/**
	 * Clears the menu, then adds one action per state listed by StateMenuUtils; an entry is
	 * enabled only when that state allows exclusion and the workspace is not the code workspace.
	 */
	private void render(IMenuManager manager, IStatefulMXMLModel model, List<? extends IInstance> baseSelection)
	{
        final List<? extends IBaseMXMLItem> baseItems = CollectionsUtil.cast(baseSelection, IBaseMXMLItem.class);
		StateMenuUtils.MenuInfo menuInfo = StateMenuUtils.getStateSharingMenuInfo(model, baseSelection);
		boolean isCorrectWorkspace = WorkspaceManager.getInstance().getWorkspace() != WorkspaceManager.UIWorkspaceType.CODE;
        
		// All the elements are stored. Let's set up the UI now.
		
		manager.removeAll();
				
		for (StateMenuUtils.MenuItemInfo stateInfo : menuInfo.statesInfo)
		{
		    final String state = stateInfo.stateName;
			Action entry = new org.eclipse.jface.action.Action()
			{
			    @Override
			    public void run()
			    {
			        // UI updates stay held for the whole removal and are released in finally even
			        // if the removal throws.
			        UI.holdUpdates();
			        try
			        {
			            SharingCommands.getInstance().removeFromState(model, baseItems, state);
			        }
			        finally
			        {
			            UI.releaseUpdates();
			        }
			    }
			};
			entry.setText(stateInfo.label);
			
			entry.setEnabled(stateInfo.enableExclude && isCorrectWorkspace);
			
			manager.add(entry);
		}
	}
}
