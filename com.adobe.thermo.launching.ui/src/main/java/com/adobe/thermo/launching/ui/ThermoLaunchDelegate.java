/*
 * Flex launch delegate that ends the font embedding build started by RunAction's compile step
 * before the inherited final launch check runs.
 */
package com.adobe.thermo.launching.ui;

import com.adobe.flexbuilder.util.logging.GlobalLog;
import com.adobe.flexide.launching.FlexLaunchDelegate;
import com.adobe.flexide.launching.IFlexLaunchConfiguration;
import com.adobe.thermo.core.workspace.WorkspaceManager;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.ui.PlatformUI;

/**
 * ThermoLaunchDelegate does some final cleanup for runtime embedding
 */
public class ThermoLaunchDelegate extends FlexLaunchDelegate {
	
	/**
	 * Ends the font embedding build before launching
	 */
	public boolean finalLaunchCheck(final ILaunchConfiguration configuration, final String mode,
			final IProgressMonitor monitor) throws CoreException {
		final IFlexLaunchConfiguration flexLaunchConfiguration = getFlexLaunchConfiguration(configuration);
    	
    	// syncExec runs the block on the display thread and waits for it, so the build has ended
    	// before the super check; failures are only logged and do not stop the launch.
    	PlatformUI.getWorkbench().getDisplay().syncExec(new Runnable() {	
			public void run() {
		    	try {
					WorkspaceManager.getInstance().endFontEmbeddingBuild(flexLaunchConfiguration.getProject().getProject(), false);					
		    	} catch(Exception e) {
					GlobalLog.log("Exception while building and running",e);
				}	
			}    	
    	});
		// The inherited check's result decides whether the launch goes ahead.
		return super.finalLaunchCheck(configuration, mode, monitor);
	}
}
