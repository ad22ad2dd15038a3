/*
 * Creates a shell holding one stage of the shared player, either a trimless always-on-top tool
 * window over the active shell or a plain top-level shell. While a drag is on, follow polls the
 * cursor and moves the shell so the grab point stays under the mouse.
 */
package com.adobe.thermo.core.flashviews;

import com.adobe.flexide.playerview.PlayerStageViewer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

/**
 * A window of its own for a movie's stage (the floating HUD). A floating one has no trim and stays on
 * top; the movie drags it with startDrag/terminateDrag.
 */
public class FlashWindow
{
	private final Shell myShell;
	private Point myDragOffset;

	public FlashWindow(int inViewId, boolean inFloating)
	{
		// Display.getCurrent is null off the UI thread, so construction must happen on it.
		Display display = Display.getCurrent();
		myShell = inFloating ? new Shell(display.getActiveShell(), SWT.NO_TRIM | SWT.ON_TOP | SWT.TOOL) : new Shell(display);
		myShell.setLayout(new FillLayout());
		// The stage viewer fills the shell through its FillLayout.
		new PlayerStageViewer(FlashPanelsHostView.getInstance().getPlayer(), String.valueOf(inViewId), myShell, SWT.NONE);
	}

	public Shell getShell()
	{
		return myShell;
	}

	public void show()
	{
		myShell.setVisible(true);
	}

	public void dispose()
	{
		myShell.dispose();
	}

	/** The window follows the mouse, which holds it at (inX, inY) of the window, until terminateDrag. */
	public void startDrag(int inX, int inY)
	{
		// Example: a grab at (10, 5) with the cursor at (300, 200) places the shell at (290, 195).
		myDragOffset = new Point(inX, inY);
		follow();
	}

	public void terminateDrag()
	{
		myDragOffset = null;
	}

	private void follow()
	{
		// The polling chain ends on terminateDrag or once the shell is disposed.
		if (myDragOffset == null || myShell.isDisposed())
			return;
		Point cursor = myShell.getDisplay().getCursorLocation();
		myShell.setLocation(cursor.x - myDragOffset.x, cursor.y - myDragOffset.y);
		// Schedules itself again every 15 ms for as long as the drag lasts.
		myShell.getDisplay().timerExec(15, this::follow);
	}
}
