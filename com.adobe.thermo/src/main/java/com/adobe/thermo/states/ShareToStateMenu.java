/*
 * Builds the "share to state" submenu for the current selection: an action that shares to all
 * states, one that keeps the items in the current state only, and one entry per listed state.
 * updateUI gathers the stateful model and its selection as base instances, then render rebuilds
 * every entry from StateMenuUtils menu info. Each action calls a SharingCommands method with the
 * model, items and current state captured at render time. The all-states action is also kept in a
 * field so the command handler can trigger it through shareToAllStates.
 */
package com.adobe.thermo.states;

import com.adobe.flexbuilder.mxmlmodel.IBaseMXMLItem;
import com.adobe.flexbuilder.mxmlmodel.IInstance;
import com.adobe.flexbuilder.mxmlmodel.ModelUtils;
import com.adobe.flexbuilder.mxmlmodel.states.IStatefulMXMLModel;
import com.adobe.flexbuilder.util.CollectionsUtil;
import com.adobe.thermo.application.actions.ThermoActionManager;
import com.adobe.thermo.core.workspace.WorkspaceManager;
import com.adobe.thermo.menus.IUpdatableUI;
import com.adobe.thermo.models.UIModel;

import java.util.Collections;
import java.util.List;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;

public class ShareToStateMenu implements IMenuListener, IUpdatableUI
{
	public static ShareToStateMenu getInstance() { return _instance; }
	
	private static ShareToStateMenu _instance = new ShareToStateMenu();
	
	private ShareToStateMenu()
	{
	}
	
	public void updateUI()
	{
		MenuManager menu = ThermoActionManager.getExistingSubmenu("com.adobe.thermo.states.shareToState");
		menu.addMenuListener(this);
		
		IStatefulMXMLModel model = UIModel.getInstance().getCurrentMXMLModel();
		List<? extends IInstance> baseSelection = null;
		if (model != null)
		{
			List<? extends IInstance> stSelection = WorkspaceManager.getSelectionManager(model).getSelection(false, false, true, true, false);
			baseSelection = ModelUtils.getBaseInstances(stSelection);
		}
		
		render(menu, model, baseSelection);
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
	 * Replaced on every render; null until updateUI has run once.
	 */
	private Action shareToAllStatesAction;
	
	/**
	 * Rebuilds the menu first, so the action exists and matches the present selection, then runs
	 * it only if it came out enabled, which matches what the menu entry itself would allow.
	 */
	void shareToAllStates()
	{
		updateUI();
		if (shareToAllStatesAction.isEnabled())
			shareToAllStatesAction.run();
	}
	
	private void render(IMenuManager manager, final IStatefulMXMLModel model, List<? extends IInstance> baseSelection)
	{
		final List<? extends IBaseMXMLItem> baseItems = CollectionsUtil.cast(baseSelection, IBaseMXMLItem.class);
		// Final so each action's run method reads the same current state and labels that were used
		// to build it.
		final StateMenuUtils.MenuInfo menuInfo = StateMenuUtils.getStateSharingMenuInfo(model, baseSelection);
		boolean isCorrectWorkspace = WorkspaceManager.getInstance().getWorkspace() != WorkspaceManager.UIWorkspaceType.CODE;
	    		
		// All the elements are stored. Let's set up the UI now.
		
		manager.removeAll();
		
		shareToAllStatesAction = new Action()
		{
			@Override
			public void run()
			{
				SharingCommands.getInstance().shareToAllStates(model, baseItems, menuInfo.currentState);
			}
		};
		shareToAllStatesAction.setText(menuInfo.allStateLabel);
		shareToAllStatesAction.setEnabled(menuInfo.allStatesEnabled && isCorrectWorkspace);
		// Ties this entry to the share-to-all command definition that the command handler also
		// serves.
		shareToAllStatesAction.setActionDefinitionId("com.adobe.thermo.states.ShareToAll");
		manager.add(shareToAllStatesAction);
		
		Action shareToCurrentState = new Action()
		{
			@Override
			public void run()
			{
				SharingCommands.getInstance().shareToCurrentStateOnly(model, baseItems, menuInfo.currentState);
			}
		};
		shareToCurrentState.setText(menuInfo.currentStateOnlyLabel);
		shareToCurrentState.setEnabled(menuInfo.currentStateOnlyEnabled && isCorrectWorkspace);
		manager.add(shareToCurrentState);
		
		// The separator is added only when per-state entries follow, so an empty list leaves no
		// trailing divider.
		if (!menuInfo.statesInfo.isEmpty())
			manager.add(new Separator());
		
		for (StateMenuUtils.MenuItemInfo stateInfo : menuInfo.statesInfo)
		{
		    final String state = stateInfo.stateName;
			Action entry = new org.eclipse.jface.action.Action()
            {
			    @Override
                public void run()
			    {
			        SharingCommands.getInstance().shareToStates(model, baseItems, menuInfo.currentState, Collections.singleton(state));
                }
            };
            entry.setText(stateInfo.label);
			
            // Per-state entries use the include flag, where the remove menu uses the exclude flag
            // of the same menu info.
            entry.setEnabled(stateInfo.enableInclude && isCorrectWorkspace);
            
            manager.add(entry);
		}
	}
}
