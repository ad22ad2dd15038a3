package com.adobe.thermo.guides;

import com.adobe.thermo.artboard.ArtBoardPart;
import com.adobe.thermo.menus.UpdatableMenuItem;
import com.adobe.thermo.models.UIModel;

/**
 * A menuitem implementation for the command com.adobe.thermo.guides.SnapToGuides
 * 
 */
public class SnapToGuidesMenuItem extends UpdatableMenuItem {
	private static final String commandName =
		"com.adobe.thermo.guides.SnapToGuides";
	
	/** Singleton */
	private static SnapToGuidesMenuItem _instance = new SnapToGuidesMenuItem();
	/** Private ctor */
	private SnapToGuidesMenuItem() {
	}
	/** Get the sole instance */
	public static SnapToGuidesMenuItem getInstance() {
		return _instance;
	}
	
	/**
	 * Flips snap to guides from its current value, then refreshes this item so computeChecked
	 * shows the new state.
	 */
	public void execute() {
		// set snap to guides on the art board to toggle current state
		ArtBoardPart.getCurrentInstance().getGuidesManager().setSnapToGuides(
				!ArtBoardPart.getCurrentInstance().getGuidesManager().getSnapToGuides());
       // update the ui as the state of the guides may have changed
		updateUI();
	}

	public String getCommandName() {
		return commandName;
	}

	public boolean wantsUpdateOnDesignStackChange() {
		return true;
	}

	/**
	 * Only design stack changes trigger a refresh here; window and selection changes do not alter
	 * snapping.
	 */
	public boolean wantsUpdateOnWindowChange() {
		return false;
	}

	public boolean wantsUpdateOnSelectionChange() {
		return false;
	}

	public boolean computeEnabled() {
		if (UIModel.getInstance().getCurrentMXMLModel() != null) {
		    return true;
		}
		
		return false;
	}

	/**
	 * Read fresh on each refresh; GridGuideSettingsMenuItem also calls updateUI on this item after
	 * applying its dialog.
	 */
	public boolean computeChecked() {
		return ArtBoardPart.getCurrentInstance().getGuidesManager().getSnapToGuides();
	}

}
