/*
 * A singleton menu item whose execute calls distributeSelectionLeft on the AlignmentCommands
 * singleton under a fixed command name; the private constructor keeps the eagerly created instance
 * the only one.
 */
package com.adobe.thermo.graphics;

public class DistributeLeftMenuItem extends AlignmentCommands.DistributeMenuItem {
    
    private DistributeLeftMenuItem() {}
    
    public static DistributeLeftMenuItem getInstance() {
        return _instance;
    }
    
    public void execute() {
        AlignmentCommands.getInstance().distributeSelectionLeft();
    }

    public String getCommandName() {
        return commandName;
    }

    private static final String commandName = "com.adobe.thermo.graphics.alignment.DistributeLeft";
    
    private static DistributeLeftMenuItem _instance = new DistributeLeftMenuItem();
}
