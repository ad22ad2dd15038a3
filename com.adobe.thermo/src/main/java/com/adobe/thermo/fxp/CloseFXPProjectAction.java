/*
 * Singleton menu item that closes the current FXP project through FXPCommands. It is always
 * enabled and does not ask to be refreshed on selection or window changes.
 */
package com.adobe.thermo.fxp;

import com.adobe.thermo.core.fxp.FXPCommands;
import com.adobe.thermo.menus.UpdatableMenuItem;

public class CloseFXPProjectAction extends UpdatableMenuItem {
	public static UpdatableMenuItem getInstance() {
		return instance;
	}

	/**
	 * Created eagerly when the class loads, and the private constructor keeps this the only
	 * instance.
	 */
	private static UpdatableMenuItem instance = new CloseFXPProjectAction();

	private CloseFXPProjectAction() { }
	
	public String getCommandName() {
		return "com.adobe.thermo.fxp.Close";
	}
	
	public boolean computeEnabled() {
		return true;
	}

	public void execute() {	    
		FXPCommands.getInstance().closeProject(true);
	}

	public boolean wantsUpdateOnSelectionChange() {
		return false;
	}

	public boolean wantsUpdateOnWindowChange() {
		return false;
	}
}
