/*
 * Singleton, always-enabled Save As Copy menu item. It fetches the current project from
 * FXPCommands and hands it to saveFXP, and it does not ask to be refreshed on selection or window
 * changes.
 */
package com.adobe.thermo.fxp;

import com.adobe.flexbuilder.util.logging.GlobalLog;
import com.adobe.thermo.core.fxp.FXPCommands;
import com.adobe.thermo.menus.UpdatableMenuItem;

import org.eclipse.core.resources.IProject;

public class SaveFXPAsCopyAction extends UpdatableMenuItem {
	public static UpdatableMenuItem getInstance() {
		return instance;
	}

	private static UpdatableMenuItem instance = new SaveFXPAsCopyAction();

	private SaveFXPAsCopyAction() { }
	
	public String getCommandName() {
		return "com.adobe.thermo.fxp.SaveAsCopy";
	}
	
	public boolean computeEnabled() {
		return true;
	}

	public void execute() {	    
		try {
			IProject currProject = FXPCommands.getInstance().getCurrentProject();
			// Same call as SaveAsFXPProjectAction except that the last flag is true. Failures are
			// logged, not rethrown.
			FXPCommands.getInstance().saveFXP(null, currProject, true);
		} catch (Exception e) {
			GlobalLog.log("Error in Save As Copy", e);
		}
	}

	public boolean wantsUpdateOnSelectionChange() {
		return false;
	}

	public boolean wantsUpdateOnWindowChange() {
		return false;
	}
}
