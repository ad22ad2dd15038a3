package com.adobe.thermo.chrome;

// This interface should be used by any clients interested in the state changing for the thermo panel view stacks
public interface IPanelChromeListener {
    /**
     * Called with the id of the part whose panel stack changed and the kind of change.
     */
    void panelChromeChanged(String partId, ThermoPanelChrome.PanelChromeChangeType changeType);
}
