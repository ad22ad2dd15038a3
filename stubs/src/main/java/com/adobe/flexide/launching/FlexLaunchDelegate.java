/*
 * Stand-in for the host IDE's launching of an application (plain and working; called members only).
 * The player or browser that would show the result is not rebuilt: a launch prints and records
 * (as the launch attribute URL_ATTRIBUTE) the page it would show.
 */
package com.adobe.flexide.launching;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.IStatusHandler;
import org.eclipse.debug.core.model.LaunchConfigurationDelegate;
import org.eclipse.ui.PlatformUI;

/**
 * Runs an application: finds the page its build wrote to the output folder and shows it. When there
 * is none, the status LAUNCH_FAILED goes to the status handler registered for it.
 */
public class FlexLaunchDelegate extends LaunchConfigurationDelegate
{
	public static final String STATUS_PLUGIN = "com.adobe.flexide.launching";
	public static final int LAUNCH_FAILED = 101;
	public static final String URL_ATTRIBUTE = "com.adobe.flexide.launching.url";

	protected IFlexLaunchConfiguration getFlexLaunchConfiguration(ILaunchConfiguration configuration)
	{
		return new FlexLaunchConfigurationWorkingCopy(configuration);
	}

	public void launch(ILaunchConfiguration configuration, String mode, ILaunch launch, IProgressMonitor monitor) throws CoreException
	{
		IFlexLaunchConfiguration flexConfig = getFlexLaunchConfiguration(configuration);
		IFile app = flexConfig.getApplication();
		String name = app.getFullPath().removeFileExtension().lastSegment();
		IFile page = flexConfig.getProject().getOutputContainer().getFile(new Path(name + ".html"));
		if (!page.exists())
			page = flexConfig.getProject().getOutputContainer().getFile(new Path(name + ".swf"));
		if (!page.exists())
		{
			IStatus status = new Status(IStatus.ERROR, STATUS_PLUGIN, LAUNCH_FAILED, "No build output for " + app.getFullPath(), null);
			IStatusHandler handler = DebugPlugin.getDefault().getStatusHandler(status);
			if (handler == null)
				throw new CoreException(status);
			IPath source = page.getFullPath();
			// handlers show dialogs, so they run on the display thread
			PlatformUI.getWorkbench().getDisplay().syncExec(() -> {
				try
				{
					handler.handleStatus(status, source);
				}
				catch (CoreException e)
				{
					Platform.getLog(FlexLaunchDelegate.class).log(e.getStatus());
				}
			});
			return;
		}
		String url = page.getLocationURI().toString();
		launch.setAttribute(URL_ATTRIBUTE, url);
		System.out.println("Launch (" + mode + "): the player would show " + url);
	}
}
