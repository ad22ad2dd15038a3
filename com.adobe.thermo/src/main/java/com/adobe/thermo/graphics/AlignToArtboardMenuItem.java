/*
 * Singleton toggle menu item for the align-to-artboard flag held by AlignmentCommands. It is
 * always enabled and skips refreshes on design stack, selection and window changes.
 */
package com.adobe.thermo.graphics;

import com.adobe.thermo.menus.UpdatableMenuItem;

public class AlignToArtboardMenuItem extends UpdatableMenuItem {
	private final static String commandName = "com.adobe.thermo.graphics.alignment.AlignToArtboard";
	
	private static AlignToArtboardMenuItem _instance = new AlignToArtboardMenuItem();
	
	private AlignToArtboardMenuItem() { }
	
	public static AlignToArtboardMenuItem getInstance() {
		return _instance;
	}
	
	public boolean computeEnabled() {
		return true;
	}

	/**
	 * The checked state is read live from AlignmentCommands on each call, so this item keeps no
	 * copy of the flag.
	 */
	public boolean computeChecked() {
		return AlignmentCommands.getInstance().getAlignToArtboard();
	}

	/**
	 * Writes the negation of the current flag, so each execution flips it. For example, true
	 * becomes false.
	 */
	public void execute() {
		AlignmentCommands.getInstance().setAlignToArtboard(!computeChecked());
	}

	public String getCommandName() {
		return commandName;
	}	

	public boolean wantsUpdateOnDesignStackChange() {
		return false;
	}

	public boolean wantsUpdateOnSelectionChange() {
		return false;
	}

	public boolean wantsUpdateOnWindowChange() {
		return false;
	}
}
