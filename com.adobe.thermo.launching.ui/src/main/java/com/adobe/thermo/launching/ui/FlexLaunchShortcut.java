/*
 * Eclipse launch shortcut for Flash-type Flex launch configurations. It fills a new configuration
 * with the project's defaults and the chosen application file, and marks it to launch in the
 * foreground. It claims any ActionScript project except one with the apollo nature, shows nothing
 * when a configuration cannot be created, and picks no existing configuration.
 */
package com.adobe.thermo.launching.ui;

import com.adobe.flexbuilder.project.actionscript.IActionScriptProject;
import com.adobe.flexide.launching.AbstractFlexLaunchShortcut;
import com.adobe.flexide.launching.FlexLaunchConfigurationWorkingCopy;

import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;

public class FlexLaunchShortcut extends AbstractFlexLaunchShortcut {
    
    public FlexLaunchShortcut() {
        super();
    }
    
    /**
     * ThermoLaunchShortcut overrides this id with its own type.
     */
    public String getLaunchConfigType() {
        return "com.adobe.flexbuilder.debug.launchConfigurationType.flash";
    }
    
    public void populateDefaultLaunchConfiguration(ILaunchConfigurationWorkingCopy wc, IActionScriptProject project,
            IFile application) {
        FlexLaunchConfigurationWorkingCopy flexLaunchConfigurationWorkingCopy = new FlexLaunchConfigurationWorkingCopy(
                wc);
        flexLaunchConfigurationWorkingCopy.populateDefaultLaunchConfiguration(project);
        flexLaunchConfigurationWorkingCopy.setApplication(application);
        
        ILaunchConfigurationWorkingCopy workingCopy = flexLaunchConfigurationWorkingCopy.getWorkingCopy();
        // False means a foreground launch; ThermoLaunchShortcut writes true after calling this
        // method.
        workingCopy.setAttribute("org.eclipse.debug.ui.ATTR_LAUNCH_IN_BACKGROUND", false);
    }
    
    /**
     * Check to see if we are the right launch type
     */
    public boolean isRightLaunchTypeFor(IActionScriptProject project) {
        // Returns false both for apollo-nature projects and when reading the nature throws, so a
        // project whose nature cannot be read is never claimed.
        try {
            // apollo is the only exception
            if (!project.getProject().hasNature("com.adobe.flexbuilder.project.apollonature"))
                return true;
            
            return false;
        } catch (CoreException e) {
            Activator.log(e);
            return false;
        }
    }
    
    /**
     * Empty override, so a CoreException passed here produces no message.
     */
    protected void handleProblemCreatingConfiguration(CoreException e) {
        // Do not display an error message
    }
    
    /**
     * Returns null for every list and mode.
     */
    protected ILaunchConfiguration chooseFlexLaunchConfiguration(List<ILaunchConfiguration> configList, String mode) {
        return null;
    }
}
