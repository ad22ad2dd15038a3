/*
 * Singleton menu item that docks or undocks the HUD panel. computeEnabled relabels the shared
 * action to the opposite of the current floating state and reports whether the item is usable,
 * which is only in the design workspace; execute flips the floating flag in HUDCommands and calls
 * computeEnabled again so the label follows. Of the refresh flags, only workspace changes request
 * an update.
 */
package com.adobe.thermo.hud;

import com.adobe.thermo.application.actions.Messages;
import com.adobe.thermo.application.actions.ThermoActionManager;
import com.adobe.thermo.core.workspace.WorkspaceManager;
import com.adobe.thermo.menus.UpdatableMenuItem;
import com.adobe.thermo.workspace.SwitchCodeDesignMenuItem;

import org.eclipse.jface.action.IAction;

public class DockHUDMenuItem extends UpdatableMenuItem  {
	private static UpdatableMenuItem instance = new DockHUDMenuItem();
	public static UpdatableMenuItem getInstance() {
		return instance;
	}

	private DockHUDMenuItem()
	{
		
	}

	public String getCommandName() {
		return "com.adobe.thermo.DockHUD";
	}
		
	@Override
	public boolean computeEnabled() {
		
		IAction itemAction = ThermoActionManager.getAction(getCommandName());
		
		// A floating HUD offers Dock and a docked one offers Undock, so the text names what a
		// click would do.
		if (HUDCommands.getInstance().isHUDFloating() )
		{
			itemAction.setText(Messages.getString("Action.DockHUD"));
		}
		else
		{
			itemAction.setText(Messages.getString("Action.UndockHUD"));
		}
		
		WorkspaceManager.UIWorkspaceType currentWorkspace = WorkspaceManager.getWorkspace(SwitchCodeDesignMenuItem.getCurrentPerspective());
		if (currentWorkspace == WorkspaceManager.UIWorkspaceType.DESIGN)
			return true;
		
		return false;
	}

	@Override
	public void execute() {
		HUDCommands.getInstance().setHUDFloating( !HUDCommands.getInstance().isHUDFloating());
		// Without this call the label would keep naming the action just taken until the next
		// workspace change.
		computeEnabled();
	}
	
	public boolean wantsUpdateOnWorkspaceChange() {
		return true;
	}
	
	public boolean wantsUpdateOnWindowChange() {
		return false;
	}
	
	public boolean wantsUpdateOnDesignStackChange() {
		return false;
	}
	
	public boolean wantsUpdateOnSelectionChange() {
		return false;
	}
}
