/*
 * Singleton alignment menu item whose execute centres the selection horizontally through
 * AlignmentCommands. Enablement and refresh behaviour come from
 * AlignmentCommands.AlignmentMenuItem.
 */
package com.adobe.thermo.graphics;

public class AlignHCenterMenuItem extends AlignmentCommands.AlignmentMenuItem {
	private final static String commandName = "com.adobe.thermo.graphics.alignment.AlignHorizontalCenter";
	
	private static AlignHCenterMenuItem _instance = new AlignHCenterMenuItem();
	
	private AlignHCenterMenuItem() { }
	
	public static AlignHCenterMenuItem getInstance() {
		return _instance;
	}
	
	public void execute() {
		AlignmentCommands.getInstance().alignSelectionHorizontalCenter();
	}

	public String getCommandName() {
		return commandName;
	}	
}
