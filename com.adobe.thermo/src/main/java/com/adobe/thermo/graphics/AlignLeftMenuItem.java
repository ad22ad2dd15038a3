/*
 * Singleton alignment menu item whose execute left-aligns the current selection through
 * AlignmentCommands. Enablement and refresh behaviour come from
 * AlignmentCommands.AlignmentMenuItem.
 */
package com.adobe.thermo.graphics;

public class AlignLeftMenuItem extends AlignmentCommands.AlignmentMenuItem {
	private final static String commandName = "com.adobe.thermo.graphics.alignment.AlignLeft";
	
	private static AlignLeftMenuItem _instance = new AlignLeftMenuItem();
	
	private AlignLeftMenuItem() { }
	
	public static AlignLeftMenuItem getInstance() {
		return _instance;
	}
	
	public void execute() {
		AlignmentCommands.getInstance().alignSelectionLeft();
	}

	public String getCommandName() {
		return commandName;
	}	
}
