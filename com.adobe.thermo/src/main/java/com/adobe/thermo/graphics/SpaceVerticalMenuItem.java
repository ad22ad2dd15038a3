/*
 * Singleton menu item for vertical spacing. Its enabled state and its action both go through the
 * shared AlignmentCommands instance, mirroring the horizontal spacing item.
 */
package com.adobe.thermo.graphics;

/**
 * A menuitem implementation for the command com.adobe.thermo.graphics.alignment.SpaceVertical
 * 
 */
public class SpaceVerticalMenuItem extends AlignmentCommands.AlignmentMenuItem {
	private static final String commandName =
		"com.adobe.thermo.graphics.alignment.SpaceVertical";

	/** Singleton */
	private static SpaceVerticalMenuItem _instance = new SpaceVerticalMenuItem();
	/** Private ctor */
	private SpaceVerticalMenuItem() {
	}

	/** Get the sole instance */
	public static SpaceVerticalMenuItem getInstance() {
		// The instance is built eagerly at class load, so this never returns null.
		return _instance;
	}

	public boolean computeEnabled() {
	    return AlignmentCommands.getInstance().isSpacingEnabled();
	}

	public void execute() {
	    // Only the spacing direction differs from the horizontal item's execute.
	    AlignmentCommands.getInstance().spaceSelectionVertical();
	}

	public String getCommandName() {
		return commandName;
	}
}
