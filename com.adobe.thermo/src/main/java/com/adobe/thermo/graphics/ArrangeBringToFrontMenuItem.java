/*
 * Singleton menu item that brings the selection to the front through ArrangeZOrderCommands.
 * Because it inherits from ArrangeMenuItem, it is enabled only while exactly one item is selected
 * on the artboard.
 */
package com.adobe.thermo.graphics;

public class ArrangeBringToFrontMenuItem extends ArrangeZOrderCommands.ArrangeMenuItem {
	private final static String commandName = "com.adobe.thermo.graphics.arrange.ArrangeBringToFront";

	private static ArrangeBringToFrontMenuItem _instance = new ArrangeBringToFrontMenuItem();

	public void execute() {
		ArrangeZOrderCommands.getInstance().bringToFront();
	}

	public static ArrangeBringToFrontMenuItem getInstance() {
		return _instance;
	}

	public String getCommandName() {
		return commandName;
	}	
}
