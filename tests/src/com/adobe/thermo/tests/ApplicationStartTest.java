/*
 * Checks, from inside the running application, that the workbench has started with its own window
 * title and a Window menu that carries the reset-perspective item. It also checks that asking for
 * the workspace lock a second time reports the workspace as in use. Both tests rely on the
 * application having opened its window and taken the lock before they run.
 */
package com.adobe.thermo.tests;

import static org.junit.jupiter.api.Assertions.*;

import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.internal.WorkbenchWindow;
import org.junit.jupiter.api.Test;

import com.adobe.thermo.derived.ApplicationUtils;
import com.adobe.thermo.derived.ApplicationUtils.WorkspaceStatus;

/** The program's own application is the harness: its window is open and holds the workspace lock. */
public class ApplicationStartTest
{
	@Test
	public void startsWorkbenchWindowWithResetInWindowMenu()
	{
		assertTrue(PlatformUI.isWorkbenchRunning());
		IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
		assertNotNull(window);
		assertEquals("Thermo", window.getShell().getText());
		// The menu bar manager is reached through the internal WorkbenchWindow class because the
		// public IWorkbenchWindow interface offers no getter for it.
		IMenuManager menuBar = ((WorkbenchWindow)window).getMenuBarManager();
		IMenuManager windowMenu = menuBar.findMenuUsingPath("window");
		assertNotNull(windowMenu);
		IContributionItem reset = windowMenu.find("resetPerspective");
		assertNotNull(reset);
	}

	@Test
	public void secondLockOfRunningWorkspaceReportsInUse()
	{
		// Display.getCurrent() is non-null only on the UI thread, so this call must run where the
		// application's display lives.
		assertEquals(WorkspaceStatus.WORKSPACE_IN_USE, ApplicationUtils.checkWorkspace(Display.getCurrent()));
	}
}
