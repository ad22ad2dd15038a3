/*
 * Singleton, always-enabled menu item that reverts the current FXP project through FXPCommands and
 * does not ask to be refreshed on selection or window changes.
 */
package com.adobe.thermo.fxp;

import com.adobe.flexbuilder.util.logging.GlobalLog;
import com.adobe.thermo.core.fxp.FXPCommands;
import com.adobe.thermo.menus.UpdatableMenuItem;

public class RevertFXPProjectAction extends UpdatableMenuItem {
	public static UpdatableMenuItem getInstance() {
		return instance;
	}

	private static UpdatableMenuItem instance = new RevertFXPProjectAction();

	private RevertFXPProjectAction() { }
	
	public String getCommandName() {
		return "com.adobe.thermo.fxp.Revert";
	}
	
	public boolean computeEnabled() {
		return true;
	}

	public void execute() {	    
		// An exception thrown by revert is caught and logged here, so it is not passed on to
		// whoever runs the menu command.
		try {
			FXPCommands.getInstance().revert();
		} catch (Exception e) {
			GlobalLog.log("Error reverting project", e);
		}
	}

	public boolean wantsUpdateOnSelectionChange() {
		return false;
	}

	public boolean wantsUpdateOnWindowChange() {
		return false;
	}
}
