/*
 * Singleton menu item that sends the selection to the back through ArrangeZOrderCommands. Because
 * it inherits from ArrangeMenuItem, it is enabled only while exactly one item is selected on the
 * artboard.
 */
package com.adobe.thermo.graphics;

public class ArrangeSendToBackMenuItem extends ArrangeZOrderCommands.ArrangeMenuItem {
	private final static String commandName = "com.adobe.thermo.graphics.arrange.ArrangeSendToBack";
	
	private static ArrangeSendToBackMenuItem _instance = new ArrangeSendToBackMenuItem();
	
	public void execute() {
		ArrangeZOrderCommands.getInstance().sendToBack();
	}

	public String getCommandName() {
		return commandName;
	}

	public static ArrangeSendToBackMenuItem getInstance() {
		return _instance;
	}
}
