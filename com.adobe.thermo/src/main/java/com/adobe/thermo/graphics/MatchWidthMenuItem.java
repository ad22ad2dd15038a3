/*
 * Menu item that makes the selected items the same width through AlignmentCommands. It is enabled
 * whenever isMatchingEnabled reports true, and getInstance returns its one eagerly created
 * instance.
 */
package com.adobe.thermo.graphics;

public class MatchWidthMenuItem extends AlignmentCommands.AlignmentMenuItem
{
	private static final String commandName = "com.adobe.thermo.graphics.alignment.MatchWidth";
	private static MatchWidthMenuItem _instance = new MatchWidthMenuItem();
	
	private MatchWidthMenuItem() {
		
	}
	
	public static MatchWidthMenuItem getInstance() {
		return _instance;
	}

	/**
	 * Called in order to determine if the command is currently enabled
	 */
	public boolean computeEnabled() {
		return AlignmentCommands.getInstance().isMatchingEnabled();
	}

	public void execute() {
		AlignmentCommands.getInstance().matchSelectionWidth();
	}

    @Override
    public String getCommandName() {
        return commandName;
    }
}
