/*
 * Source path computer delegate that supplies no source containers for any launch configuration.
 */
package com.adobe.thermo.launching.ui;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.sourcelookup.ISourceContainer;
import org.eclipse.debug.core.sourcelookup.ISourcePathComputerDelegate;

public class FlexSourcePathComputer implements ISourcePathComputerDelegate {
    
    public ISourceContainer[] computeSourceContainers(ILaunchConfiguration conf, IProgressMonitor monitor)
            throws CoreException {
        // Returns null for every configuration, ignores the progress monitor and never throws the
        // declared CoreException.
        return null;
    }
    
}
