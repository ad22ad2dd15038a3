/*
 * Singleton, always-enabled Save As menu item. It fetches the current project from FXPCommands and
 * hands it to saveFXP, and it does not ask to be refreshed on selection or window changes.
 */
package com.adobe.thermo.fxp;

import com.adobe.flexbuilder.util.logging.GlobalLog;
import com.adobe.thermo.core.fxp.FXPCommands;
import com.adobe.thermo.menus.UpdatableMenuItem;

import org.eclipse.core.resources.IProject;

public class SaveAsFXPProjectAction extends UpdatableMenuItem {
	public static UpdatableMenuItem getInstance() {
		return instance;
	}

	private static UpdatableMenuItem instance = new SaveAsFXPProjectAction();

	private SaveAsFXPProjectAction() { }
	
	public String getCommandName() {
		return "com.adobe.thermo.fxp.SaveAs";
	}
	
	public boolean computeEnabled() {
		return true;
	}

	public void execute() {	    
		try {
			IProject currProject = FXPCommands.getInstance().getCurrentProject();
			// Passing false as the last argument is what separates this from SaveFXPAsCopyAction,
			// which makes the same call with true. Any exception is logged rather than rethrown.
			FXPCommands.getInstance().saveFXP(null, currProject, false);
		} catch (Exception e) {
			GlobalLog.log("Error in Save As", e);
		}
	}

	public boolean wantsUpdateOnSelectionChange() {
		return false;
	}

	public boolean wantsUpdateOnWindowChange() {
		return false;
	}
}
