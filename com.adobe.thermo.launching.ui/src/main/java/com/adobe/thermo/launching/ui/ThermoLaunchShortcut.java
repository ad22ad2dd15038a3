/*
 * Launch shortcut for the thermo Flash configuration type that RunAction uses to launch. It reuses
 * the parent's defaults but marks each configuration to launch in the background.
 */
package com.adobe.thermo.launching.ui;

import com.adobe.flexbuilder.project.actionscript.IActionScriptProject;
import com.adobe.flexide.launching.FlexLaunchConfigurationWorkingCopy;

import org.eclipse.core.resources.IFile;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;

public class ThermoLaunchShortcut extends FlexLaunchShortcut {
	
    /**
     * Replaces the parent's Flash type id.
     */
    public String getLaunchConfigType() {
        return "com.adobe.flexbuilder.debug.launchConfigurationType.thermoFlash";
    }
    
    /* (non-Javadoc)
     * @see com.adobe.thermo.launching.ui.FlexLaunchShortcut#populateDefaultLaunchConfiguration(org.eclipse.debug.core.ILaunchConfigurationWorkingCopy, com.adobe.flexbuilder.project.actionscript.IActionScriptProject, org.eclipse.core.resources.IFile)
     */
    @Override
	public void populateDefaultLaunchConfiguration(ILaunchConfigurationWorkingCopy wc, IActionScriptProject project,
            IFile application) {
        // The parent writes false to the background attribute; writing true afterwards leaves
        // true, so the order of these calls matters.
        super.populateDefaultLaunchConfiguration(wc, project, application);
        FlexLaunchConfigurationWorkingCopy flexLaunchConfigurationWorkingCopy = new FlexLaunchConfigurationWorkingCopy(
					wc);
		ILaunchConfigurationWorkingCopy workingCopy = flexLaunchConfigurationWorkingCopy.getWorkingCopy();
		workingCopy.setAttribute("org.eclipse.debug.ui.ATTR_LAUNCH_IN_BACKGROUND", true);
    }
}
