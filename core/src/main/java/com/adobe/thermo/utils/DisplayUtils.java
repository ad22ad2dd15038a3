/*
 * Stateless helpers for placing shells on the display.
 */
package com.adobe.thermo.utils;

import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Monitor;
import org.eclipse.swt.widgets.Shell;

public class DisplayUtils
{
	private DisplayUtils()
	{
	}

	/**
	 * Moves the shell, and shrinks it if it is larger, so that it lies wholly inside the client
	 * area of the monitor holding its centre (the primary monitor when none does).
	 */
	public static void ensureOnScreen(Shell shell)
	{
		Rectangle bounds = shell.getBounds();
		int cx = bounds.x + bounds.width / 2, cy = bounds.y + bounds.height / 2;
		Monitor monitor = shell.getDisplay().getPrimaryMonitor();
		// If monitors overlap, the last one containing the centre wins.
		for (Monitor m : shell.getDisplay().getMonitors())
			if (m.getBounds().contains(cx, cy))
				monitor = m;
		Rectangle area = monitor.getClientArea();
		// The size is clamped first, so the position clamps below always have room. Example: with
		// area x 0 and width 1920, a shell at x 1800 with width 400 moves to x 1520.
		int width = Math.min(bounds.width, area.width), height = Math.min(bounds.height, area.height);
		int x = Math.max(area.x, Math.min(bounds.x, area.x + area.width - width));
		int y = Math.max(area.y, Math.min(bounds.y, area.y + area.height - height));
		// The bounds are set only when something changed, which avoids a needless resize.
		if (x != bounds.x || y != bounds.y || width != bounds.width || height != bounds.height)
			shell.setBounds(x, y, width, height);
	}
}
