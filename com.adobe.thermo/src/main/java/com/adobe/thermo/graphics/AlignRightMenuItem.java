/*
 * Singleton alignment menu item whose execute right-aligns the current selection through
 * AlignmentCommands. Enablement and refresh behaviour come from
 * AlignmentCommands.AlignmentMenuItem.
 */
package com.adobe.thermo.graphics;

public class AlignRightMenuItem extends AlignmentCommands.AlignmentMenuItem {
	private final static String commandName = "com.adobe.thermo.graphics.alignment.AlignRight";
	
	private static AlignRightMenuItem _instance = new AlignRightMenuItem();
	
	private AlignRightMenuItem() { }
	
	public static AlignRightMenuItem getInstance() {
		return _instance;
	}
	
	public void execute() {
		AlignmentCommands.getInstance().alignSelectionRight();
	}

	public String getCommandName() {
		return commandName;
	}	
}
