/*
 * A singleton menu item whose execute forwards to the AlignmentCommands singleton's
 * distributeSelectionBottom, identified by a fixed command name; the private constructor keeps the
 * eagerly created instance the only one.
 */
package com.adobe.thermo.graphics;

public class DistributeBottomMenuItem extends AlignmentCommands.DistributeMenuItem {

    private DistributeBottomMenuItem() {}

    public static DistributeBottomMenuItem getInstance() {
        return _instance;
    }

    public void execute() {
        AlignmentCommands.getInstance().distributeSelectionBottom();
    }

    public String getCommandName() {
        return commandName;
    }

    private static final String commandName = "com.adobe.thermo.graphics.alignment.DistributeBottom";
    
    private static DistributeBottomMenuItem _instance = new DistributeBottomMenuItem();
}
