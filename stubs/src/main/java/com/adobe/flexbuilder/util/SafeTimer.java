// Stand-in for the host IDE's utilities: a UI timer that does nothing once the display is gone.
package com.adobe.flexbuilder.util;

import org.eclipse.swt.widgets.Display;

public class SafeTimer
{
	public static void timerExec(Display display, int millis, Runnable r)
	{
		if (display != null && !display.isDisposed())
			display.asyncExec(() -> { if (!display.isDisposed()) display.timerExec(millis, r); });
	}
}
