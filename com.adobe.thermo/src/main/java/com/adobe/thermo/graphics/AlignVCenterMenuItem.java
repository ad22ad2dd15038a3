/*
 * Singleton alignment menu item whose execute centres the selection vertically through
 * AlignmentCommands. Enablement and refresh behaviour come from
 * AlignmentCommands.AlignmentMenuItem.
 */
package com.adobe.thermo.graphics;

public class AlignVCenterMenuItem extends AlignmentCommands.AlignmentMenuItem {
	private final static String commandName = "com.adobe.thermo.graphics.alignment.AlignVerticalCenter";
	
	private static AlignVCenterMenuItem _instance = new AlignVCenterMenuItem();
	
	private AlignVCenterMenuItem() { }
	
	public static AlignVCenterMenuItem getInstance() {
		return _instance;
	}
	
	public void execute() {
		AlignmentCommands.getInstance().alignSelectionVerticalCenter();
	}

	public String getCommandName() {
		return commandName;
	}	
}
