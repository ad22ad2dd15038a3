/*
 * Singleton alignment menu item whose execute bottom-aligns the current selection through
 * AlignmentCommands. Enablement and refresh behaviour come from
 * AlignmentCommands.AlignmentMenuItem.
 */
package com.adobe.thermo.graphics;

public class AlignBottomMenuItem extends AlignmentCommands.AlignmentMenuItem {
	private final static String commandName = "com.adobe.thermo.graphics.alignment.AlignBottom";
	
	private static AlignBottomMenuItem _instance = new AlignBottomMenuItem();
	
	private AlignBottomMenuItem() { }
	
	public static AlignBottomMenuItem getInstance() {
		return _instance;
	}
	
	public void execute() {
		AlignmentCommands.getInstance().alignSelectionBottom();
	}

	public String getCommandName() {
		return commandName;
	}	
}
