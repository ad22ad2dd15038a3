/*
 * Singleton menu item that sends the selection backward through ArrangeZOrderCommands. Because it
 * inherits from ArrangeMenuItem, it is enabled only while exactly one item is selected on the
 * artboard.
 */
package com.adobe.thermo.graphics;

public class ArrangeSendBackwardMenuItem extends ArrangeZOrderCommands.ArrangeMenuItem {
	private final static String commandName = "com.adobe.thermo.graphics.arrange.ArrangeSendBackwards";
	
	private static ArrangeSendBackwardMenuItem _instance = new ArrangeSendBackwardMenuItem();
	
	public void execute() {
		ArrangeZOrderCommands.getInstance().sendBackward();
	}

	public String getCommandName() {
		return commandName;
	}

	public static ArrangeSendBackwardMenuItem getInstance() {
		return _instance;
	}
}
