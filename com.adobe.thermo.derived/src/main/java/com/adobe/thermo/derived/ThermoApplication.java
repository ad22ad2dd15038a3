/*
 * Starts the program: creates the display and checks the workspace through ApplicationUtils. It
 * runs the workbench with ThermoWorkbenchAdvisor only when that check reports the workspace OK,
 * and disposes the display however start ends.
 */
package com.adobe.thermo.derived;

import org.eclipse.equinox.app.IApplication;
import org.eclipse.equinox.app.IApplicationContext;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.PlatformUI;

import com.adobe.thermo.derived.ApplicationUtils.WorkspaceStatus;

/**
 * The program's start: takes the workspace lock, then runs the workbench until it is closed.
 */
public class ThermoApplication implements IApplication
{
	public Object start(IApplicationContext context) throws Exception
	{
		Display display = PlatformUI.createDisplay();
		try
		{
			WorkspaceStatus status = ApplicationUtils.checkWorkspace(display);
			if (status == WorkspaceStatus.WORKSPACE_IN_USE)
				ApplicationUtils.reportWorkspaceInUse(display);
			// Any status other than OK, including in use after it has been reported, ends the
			// program with a normal exit and no workbench.
			if (status != WorkspaceStatus.WORKSPACE_OK)
				return IApplication.EXIT_OK;
			int code = PlatformUI.createAndRunWorkbench(display, new ThermoWorkbenchAdvisor());
			// A restart asked for by the workbench is passed on as EXIT_RESTART, so the platform
			// launches the program again.
			return code == PlatformUI.RETURN_RESTART ? IApplication.EXIT_RESTART : IApplication.EXIT_OK;
		}
		finally
		{
			display.dispose();
		}
	}

	public void stop()
	{
		if (PlatformUI.isWorkbenchRunning())
			ApplicationUtils.stopApplication();
	}
}
