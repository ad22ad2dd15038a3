/*
 * Menu item that makes the selected items the same width and height through AlignmentCommands. It
 * shares the matching enablement check with the width and height items, and getInstance returns
 * its one eagerly created instance.
 */
package com.adobe.thermo.graphics;

public class MatchWidthAndHeightMenuItem extends AlignmentCommands.AlignmentMenuItem
{
	private static final String commandName = "com.adobe.thermo.graphics.alignment.MatchWidthAndHeight";
	private static MatchWidthAndHeightMenuItem _instance = new MatchWidthAndHeightMenuItem();
	
	private MatchWidthAndHeightMenuItem() {
		
	}
	
	public static MatchWidthAndHeightMenuItem getInstance() {
		return _instance;
	}

	/**
	 * Called in order to determine if the command is currently enabled
	 */
	public boolean computeEnabled() {
		return AlignmentCommands.getInstance().isMatchingEnabled();
	}

	public void execute() {
		AlignmentCommands.getInstance().matchSelectionWidthAndHeight();
	}

    @Override
    public String getCommandName() {
        return commandName;
    }
}
