/*
 * Stand-in for the host IDE's native OS calls on controls (osnative): written with SWT alone.
 */
package com.adobe.flexbuilder.utils.osnative;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.TextLayout;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;

public class NativeControl
{
	private static int s_modifiers;
	private static boolean s_tracking;

	public static boolean isMacOSX()
	{
		return SWT.getPlatform().equals("cocoa");
	}

	/**
	 * The OS window handle of the shell.
	 */
	public static long getOSShellHandle(Shell shell)
	{
		return shell.handle;
	}

	/**
	 * The SWT modifier keys (SWT.CTRL, SHIFT, ALT, COMMAND) held down now, as seen by the key and
	 * mouse events the display has dispatched since the first call.
	 */
	public static int getCurrentEventKeyModifiers()
	{
		Display display = Display.getCurrent();
		if (!s_tracking && display != null)
		{
			s_tracking = true;
			Listener listener = (Event e) -> {
				s_modifiers = e.stateMask & SWT.MODIFIER_MASK;
				if (e.type == SWT.KeyDown)
					s_modifiers |= e.keyCode & SWT.MODIFIER_MASK;
				else if (e.type == SWT.KeyUp)
					s_modifiers &= ~(e.keyCode & SWT.MODIFIER_MASK);
			};
			for (int type : new int[] { SWT.KeyDown, SWT.KeyUp, SWT.MouseDown, SWT.MouseUp, SWT.MouseMove })
				display.addFilter(type, listener);
		}
		return s_modifiers;
	}

	/**
	 * Turns on anti-aliased drawing of text and lines on the GC the layout is drawn with.
	 */
	public static void fixAntialiasing(GC gc, TextLayout textLayout)
	{
		gc.setAntialias(SWT.ON);
		gc.setTextAntialias(SWT.ON);
	}
}
