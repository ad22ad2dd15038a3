/*
 * Singleton, always-enabled Save menu item. It finds the project that owns the workspace's current
 * file and passes it to FXPCommands.save, and it does not ask to be refreshed on selection or
 * window changes.
 */
package com.adobe.thermo.fxp;

import com.adobe.flexbuilder.util.logging.GlobalLog;
import com.adobe.thermo.core.fxp.FXPCommands;
import com.adobe.thermo.core.workspace.WorkspaceManager;
import com.adobe.thermo.menus.UpdatableMenuItem;

import org.eclipse.core.resources.IFile;

public class SaveFXPProjectAction extends UpdatableMenuItem {
	public static UpdatableMenuItem getInstance() {
		return instance;
	}

	private static UpdatableMenuItem instance = new SaveFXPProjectAction();

	private SaveFXPProjectAction() { }
	
	public String getCommandName() {
		return "com.adobe.thermo.fxp.Save";
	}
	
	public boolean computeEnabled() {
		return true;
	}

	public void execute() {
		try {
			IFile currfile = WorkspaceManager.getInstance().getCurrentFile();
			// When there is no current file, save is still called, with a null project instead of
			// skipping. Any exception from either call is caught and logged.
			if(currfile != null) {
				FXPCommands.getInstance().save(currfile.getProject()); 
			} else {
				FXPCommands.getInstance().save(null);
			}
		} catch (Exception e) {
			GlobalLog.log("Error saving FXP", e);
		}
	}

	public boolean wantsUpdateOnSelectionChange() {
		return false;
	}

	public boolean wantsUpdateOnWindowChange() {
		return false;
	}
}
