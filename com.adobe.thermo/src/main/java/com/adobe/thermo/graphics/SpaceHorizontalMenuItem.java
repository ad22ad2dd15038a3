/*
 * Singleton menu item that hands both its enabled state and its action to the shared
 * AlignmentCommands instance, which spaces the current selection horizontally.
 */
package com.adobe.thermo.graphics;

/**
 * A menuitem implementation for the command com.adobe.thermo.graphics.alignment.SpaceHorizontal
 * 
 */
public class SpaceHorizontalMenuItem extends
        AlignmentCommands.AlignmentMenuItem {
	private static final String commandName =
		"com.adobe.thermo.graphics.alignment.SpaceHorizontal";

	/** Singleton */
	private static SpaceHorizontalMenuItem _instance = new SpaceHorizontalMenuItem();
	/** Private ctor */
	private SpaceHorizontalMenuItem() {
	}

	/** Get the sole instance */
	public static SpaceHorizontalMenuItem getInstance() {
		// Returns the instance created eagerly when the class loads, so callers never get null.
		return _instance;
	}

	public boolean computeEnabled() {
	    // Uses the same spacing check as the vertical spacing item, so the two enable together.
	    return AlignmentCommands.getInstance().isSpacingEnabled();
	}

	public void execute() {
	    AlignmentCommands.getInstance().spaceSelectionHorizontal();
	}
	
	public String getCommandName() {
		return commandName;
	}

}
