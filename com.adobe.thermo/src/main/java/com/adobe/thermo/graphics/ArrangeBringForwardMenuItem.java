/*
 * Singleton menu item that brings the selection forward through ArrangeZOrderCommands. Because it
 * inherits from ArrangeMenuItem, it is enabled only while exactly one item is selected on the
 * artboard.
 */
package com.adobe.thermo.graphics;

public class ArrangeBringForwardMenuItem extends ArrangeZOrderCommands.ArrangeMenuItem {
	private final static String commandName = "com.adobe.thermo.graphics.arrange.ArrangeBringForwards";
	
	private static ArrangeBringForwardMenuItem _instance = new ArrangeBringForwardMenuItem();
	
	public void execute() {
		ArrangeZOrderCommands.getInstance().bringForward();
	}

	public String getCommandName() {
		return commandName;
	}

	public static ArrangeBringForwardMenuItem getInstance() {
		return _instance;
	}
}
