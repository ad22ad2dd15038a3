/*
 * Singleton alignment menu item whose execute top-aligns the current selection through
 * AlignmentCommands. Enablement and refresh behaviour come from
 * AlignmentCommands.AlignmentMenuItem.
 */
package com.adobe.thermo.graphics;

public class AlignTopMenuItem extends AlignmentCommands.AlignmentMenuItem {
	private final static String commandName = "com.adobe.thermo.graphics.alignment.AlignTop";
	
	private static AlignTopMenuItem _instance = new AlignTopMenuItem();
	
	private AlignTopMenuItem() { }
	
	public static AlignTopMenuItem getInstance() {
		return _instance;
	}
	
	public void execute() {
		AlignmentCommands.getInstance().alignSelectionTop();
	}

	public String getCommandName() {
		return commandName;
	}	
}
