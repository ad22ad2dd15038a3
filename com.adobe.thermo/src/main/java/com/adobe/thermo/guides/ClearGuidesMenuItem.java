/*
 * Singleton menu item that removes every guide from the current art board's guides manager. It is
 * enabled only while UIModel reports a current MXML model.
 */
package com.adobe.thermo.guides;

import com.adobe.thermo.artboard.ArtBoardPart;
import com.adobe.thermo.menus.UpdatableMenuItem;
import com.adobe.thermo.models.UIModel;

/**
 * A menuitem implementation for the command com.adobe.thermo.guides.ClearGuides
 *
 */
public class ClearGuidesMenuItem extends UpdatableMenuItem {
	private static final String commandName =
		"com.adobe.thermo.guides.ClearGuides";
	
	/** Singleton */
	private static ClearGuidesMenuItem _instance = new ClearGuidesMenuItem();
	/** Private ctor */
	private ClearGuidesMenuItem() {
	}
	/** Get the sole instance */
	public static ClearGuidesMenuItem getInstance() {
		return _instance;
	}

	public void execute() {
        // clear all guides on the art board
		ArtBoardPart.getCurrentInstance().getGuidesManager().removeAllGuides();
	}

	public String getCommandName() {
		return commandName;
	}

	public boolean wantsUpdateOnDesignStackChange() {
		return true;
	}

	public boolean wantsUpdateOnWindowChange() {
		return true;
	}

	public boolean wantsUpdateOnSelectionChange() {
		// False because enablement depends only on whether a model is current, not on what is
		// selected.
		return false;
	}

	public boolean computeEnabled() {
		// Enabled exactly when a current MXML model exists, so this is the same as returning that
		// null check directly.
		if (UIModel.getInstance().getCurrentMXMLModel() != null) {
		    return true;
		}
		
		return false;
	}
}
