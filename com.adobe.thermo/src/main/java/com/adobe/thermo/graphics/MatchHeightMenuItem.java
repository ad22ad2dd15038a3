/*
 * Menu item that makes the selected items the same height through AlignmentCommands. It is enabled
 * whenever isMatchingEnabled reports true, and getInstance returns its one eagerly created
 * instance.
 */
package com.adobe.thermo.graphics;

public class MatchHeightMenuItem extends AlignmentCommands.AlignmentMenuItem
{
	private static final String commandName = "com.adobe.thermo.graphics.alignment.MatchHeight";
	private static MatchHeightMenuItem _instance = new MatchHeightMenuItem();
	
	private MatchHeightMenuItem() {
		
	}
	
	public static MatchHeightMenuItem getInstance() {
		return _instance;
	}

	/**
	 * Called in order to determine if the command is currently enabled
	 */
	public boolean computeEnabled() {
		return AlignmentCommands.getInstance().isMatchingEnabled();
	}

	public void execute() {
		AlignmentCommands.getInstance().matchSelectionHeight();
	}

	public String getCommandName() {
		return commandName;
	}
}
