/*
 * Holds a single instance whose one command finds the art board view in a window's active page and
 * activates it. It does nothing when there is no window, page or view.
 */
package com.adobe.thermo.core.keyboard;

import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;

/**
 * Moves the keyboard focus between the parts of the window.
 */
public class FocusCommands
{
	public static final String ARTBOARD_VIEW_ID = "com.adobe.thermo.artboard.ArtBoardPart";

	private static final FocusCommands instance = new FocusCommands();

	public static FocusCommands getInstance()
	{
		return instance;
	}

	private FocusCommands()
	{
	}

	/** Activates the art board view, which gives its stage the focus; nothing without one. */
	public void focusArtBoard()
	{
		IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
		// Without an active window, the first open workbench window is used instead.
		if (window == null && PlatformUI.getWorkbench().getWorkbenchWindowCount() > 0)
			window = PlatformUI.getWorkbench().getWorkbenchWindows()[0];
		IWorkbenchPage page = window == null ? null : window.getActivePage();
		IViewPart artBoard = page == null ? null : page.findView(ARTBOARD_VIEW_ID);
		if (artBoard != null)
		{
			// Activating the view makes it the active part; setFocus then puts the keyboard focus
			// on it.
			page.activate(artBoard);
			artBoard.setFocus();
		}
	}
}
