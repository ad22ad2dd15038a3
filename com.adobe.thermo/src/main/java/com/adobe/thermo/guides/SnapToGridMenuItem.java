package com.adobe.thermo.guides;

import com.adobe.thermo.artboard.ArtBoardPart;
import com.adobe.thermo.menus.UpdatableMenuItem;
import com.adobe.thermo.models.UIModel;

/**
 * A menuitem implementation for the command com.adobe.thermo.guides.SnapToGrid
 * 
 */
public class SnapToGridMenuItem extends UpdatableMenuItem {
	private static final String commandName =
		"com.adobe.thermo.guides.SnapToGrid";
	
	/** Singleton */
	private static SnapToGridMenuItem _instance = new SnapToGridMenuItem();
	/** Private ctor */
	private SnapToGridMenuItem() {
	}
	/** Get the sole instance */
	public static SnapToGridMenuItem getInstance() {
		return _instance;
	}
	
	/**
	 * Flips snap to grid from its current value, then refreshes this item so computeChecked shows
	 * the new state.
	 */
	public void execute() {
		// set snap to grid on the art board to toggle current state
		ArtBoardPart.getCurrentInstance().getGuidesManager().setSnapToGrid(
				!ArtBoardPart.getCurrentInstance().getGuidesManager().getSnapToGrid());
		// update the ui as the state of the snap to grid setting may have changed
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
		return ArtBoardPart.getCurrentInstance().getGuidesManager().getSnapToGrid();
	}
}
