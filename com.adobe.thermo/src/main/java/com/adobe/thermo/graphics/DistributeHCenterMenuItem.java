/*
 * A singleton menu item that runs AlignmentCommands' distributeSelectionHCenter on execute and
 * reports a fixed command name; the private constructor leaves the eagerly created static instance
 * as the only one.
 */
package com.adobe.thermo.graphics;

public class DistributeHCenterMenuItem extends AlignmentCommands.DistributeMenuItem {

    private DistributeHCenterMenuItem() {}

    public static DistributeHCenterMenuItem getInstance() {
        return _instance;
    }

    public void execute() {
        AlignmentCommands.getInstance().distributeSelectionHCenter();
    }

    public String getCommandName() {
        return commandName;
    }

    private static final String commandName = "com.adobe.thermo.graphics.alignment.DistributeHCenter";
    
    private static DistributeHCenterMenuItem _instance = new DistributeHCenterMenuItem();
}
