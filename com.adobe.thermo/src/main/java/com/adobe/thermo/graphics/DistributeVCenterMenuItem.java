/*
 * A singleton menu item that forwards execute to AlignmentCommands' distributeSelectionVCenter and
 * reports a fixed command name; the private constructor leaves the eagerly created static instance
 * as the only one.
 */
package com.adobe.thermo.graphics;

public class DistributeVCenterMenuItem extends AlignmentCommands.DistributeMenuItem {
    
    private DistributeVCenterMenuItem() {}
    
    public static DistributeVCenterMenuItem getInstance() {
        return _instance;
    }
    
    public void execute() {
        AlignmentCommands.getInstance().distributeSelectionVCenter();
    }

    public String getCommandName() {
        return commandName;
    }

    private static final String commandName = "com.adobe.thermo.graphics.alignment.DistributeVCenter";
    
    private static DistributeVCenterMenuItem _instance = new DistributeVCenterMenuItem();
}
