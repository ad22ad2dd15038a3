/*
 * A singleton menu item whose execute calls AlignmentCommands' distributeSelectionTop under a
 * fixed command name; the private constructor keeps the eagerly created instance the only one.
 */
package com.adobe.thermo.graphics;

public class DistributeTopMenuItem extends AlignmentCommands.DistributeMenuItem {

    private DistributeTopMenuItem() {}

    public static DistributeTopMenuItem getInstance() {
        return _instance;
    }

    public void execute() {
        AlignmentCommands.getInstance().distributeSelectionTop();
    }

    public String getCommandName() {
        return commandName;
    }

    private static final String commandName = "com.adobe.thermo.graphics.alignment.DistributeTop";
    
    private static DistributeTopMenuItem _instance = new DistributeTopMenuItem();
}
