/*
 * Launch and shutdown helpers for an Eclipse RCP application. checkWorkspace tries to lock the
 * instance location and returns one of three statuses. Each failure is written to the platform log
 * and then shown through fail, which opens an error dialog with localized text and returns
 * WORKSPACE_ERROR, so a caller can return its result directly. stopApplication closes the
 * workbench on its UI thread.
 */
package com.adobe.thermo.derived;

import java.io.File;
import java.io.IOException;

import org.eclipse.core.runtime.ILog;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.osgi.service.datalocation.Location;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.PlatformUI;
import org.osgi.framework.Bundle;

public class ApplicationUtils
{
	public enum WorkspaceStatus
	{
		WORKSPACE_OK,
		WORKSPACE_IN_USE,
		WORKSPACE_ERROR,
	}
	
	public static void stopApplication()
	{
		final IWorkbench workbench = PlatformUI.getWorkbench();
		if (workbench == null)
			return;
		final Display display = workbench.getDisplay();
		// syncExec runs the close on the display's thread and blocks the caller until it finishes;
		// the isDisposed check skips the close if the display has gone away before the runnable
		// runs.
		display.syncExec(
				new Runnable()
				{
					public void run()
					{
						if (!display.isDisposed())
							workbench.close();
					}
				});
	}
	
	public static WorkspaceStatus checkWorkspace(Display display)
	{
		Location instanceLoc = Platform.getInstanceLocation();
		if (instanceLoc == null || !instanceLoc.isSet())
		{
			log("Thermo was launched without a workspace. This is not supported", new Exception());
			return fail(display, "Launch.errBadConfigTitle", "Launch.errBadConfigMsg");
		}
		try
		{
			// lock() returning false means another process holds the lock, while an IOException
			// means locking itself failed, so the two cases get different dialogs.
			if (instanceLoc.lock())
				return WorkspaceStatus.WORKSPACE_OK;
		}
		catch (IOException e)
		{
			log("Error aquiring lock for workspace", e);
			return fail(display, "Launch.errLockExceptionTitle", "Launch.errLockExceptionMsg");
		}
		// After a refused lock, an existing directory is taken to mean another instance is using
		// it, and no dialog is shown here (reportWorkspaceInUse can show one); a missing directory
		// is reported as a bad configuration.
		File workspaceDirectory = new File(instanceLoc.getURL().getFile()); 
		if (workspaceDirectory.exists())
			return WorkspaceStatus.WORKSPACE_IN_USE;
		log("Unknown error locking workspace", new Exception());
		return fail(display, "Launch.errBadConfigTitle", "Launch.errBadConfigMsg");
	}

	public static void reportWorkspaceInUse(Display display)
	{
		fail(display, "Launch.errAlreadyRunningTitle", "Launch.errAlreadyRunningMsg");
	}

	private static WorkspaceStatus fail(Display display, String titleKey, String msgKey)
	{
		// A new ON_TOP shell parents the dialog so that it appears above other windows; the dialog
		// blocks until it is dismissed.
		Shell shell = new Shell(display, SWT.ON_TOP);
		MessageDialog.openError(
				shell,
				DerivedMessages.getString(titleKey),
				DerivedMessages.getString(msgKey));
		return WorkspaceStatus.WORKSPACE_ERROR;
	}

	private static void log(String message, Throwable exception)
	{
		Bundle bundle = Platform.getBundle("com.adobe.thermo.derived");
		ILog log = Platform.getLog(bundle);
		// The status carries ERROR severity and uses the bundle's symbolic name as its plug-in id.
		log.log(new Status(IStatus.ERROR, bundle.getSymbolicName(), message, exception));
	}
}
