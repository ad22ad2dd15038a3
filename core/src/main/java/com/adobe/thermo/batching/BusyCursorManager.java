/*
 * Registers a monitor listener that sets the wait cursor on every shell of the current display, or
 * resets it with null; off the UI thread Display.getCurrent is null and nothing changes.
 */
package com.adobe.thermo.batching;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

/** Shows the wait cursor on every shell while a long-running operation runs. */
public class BusyCursorManager
{
	public static void initialize()
	{
		LongRunningOperationMonitor.getInstance().addListener(running -> {
			Display d = Display.getCurrent();
			if (d != null)
				for (Shell s : d.getShells())
					s.setCursor(running ? d.getSystemCursor(SWT.CURSOR_WAIT) : null);
		});
	}
}
