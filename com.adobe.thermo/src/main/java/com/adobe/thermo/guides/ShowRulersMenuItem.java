package com.adobe.thermo.guides;

import com.adobe.thermo.artboard.ArtBoardPart;
import com.adobe.thermo.menus.UpdatableMenuItem;
import com.adobe.thermo.models.UIModel;

/**
 * A menuitem implementation for the command com.adobe.thermo.guides.ShowRulers
 * 
 */
public class ShowRulersMenuItem extends UpdatableMenuItem {
	private static final String commandName =
		"com.adobe.thermo.guides.ShowRulers";
	
	/** Singleton */
	private static ShowRulersMenuItem _instance = new ShowRulersMenuItem();
	/** Private ctor */
	private ShowRulersMenuItem() {
	}
	/** Get the sole instance */
	public static ShowRulersMenuItem getInstance() {
		return _instance;
	}
	
	/**
	 * Flips ruler visibility from its current value, then refreshes this item so computeChecked
	 * shows the new state.
	 */
	public void execute() {
       // set visible state of rulers on the art board to toggle current state
        ArtBoardPart.getCurrentInstance().getGuidesManager().setRulersVisible(
                !ArtBoardPart.getCurrentInstance().getGuidesManager().getRulersVisible());
        // update the ui as the state of the rulers may have changed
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
	 * ruler visibility.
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
	 * Only this item's own execute changes ruler visibility, since the guide settings dialog
	 * neither shows nor refreshes it.
	 */
	public boolean computeChecked() {
		return ArtBoardPart.getCurrentInstance().getGuidesManager().getRulersVisible();
	}
}
