/*
 * A singleton menu item that forwards execute to AlignmentCommands' distributeSelectionRight and
 * reports a fixed command name; the private constructor ensures the eagerly created static
 * instance is the only one.
 */
package com.adobe.thermo.graphics;

public class DistributeRightMenuItem extends AlignmentCommands.DistributeMenuItem {
    
    private DistributeRightMenuItem() {}
    
    public static DistributeRightMenuItem getInstance() {
        return _instance;
    }
    
    public void execute() {
        AlignmentCommands.getInstance().distributeSelectionRight();
    }

    public String getCommandName() {
        return commandName;
    }

    private static final String commandName = "com.adobe.thermo.graphics.alignment.DistributeRight";
    
    private static DistributeRightMenuItem _instance = new DistributeRightMenuItem();
}
