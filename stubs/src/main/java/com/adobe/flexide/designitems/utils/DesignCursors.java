// Stand-in for the host IDE's design cursors: the cursor the board asks for, by name, on a control.
package com.adobe.flexide.designitems.utils;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.widgets.Control;

public class DesignCursors
{
	/** Cursor names of the board and the system cursors shown for them. */
	private static final Object[] CURSORS = { "hand", SWT.CURSOR_HAND, "move", SWT.CURSOR_SIZEALL, "text", SWT.CURSOR_IBEAM, "crosshair", SWT.CURSOR_CROSS,
		"resizeNS", SWT.CURSOR_SIZENS, "resizeEW", SWT.CURSOR_SIZEWE, "resizeNESW", SWT.CURSOR_SIZENESW, "resizeNWSE", SWT.CURSOR_SIZENWSE,
		"wait", SWT.CURSOR_WAIT, "help", SWT.CURSOR_HELP };
	private static final Map<String, Cursor> ourCursors = new HashMap<String, Cursor>();

	/** Shows the named cursor on the control; an unknown name or "auto" shows the arrow. */
	public static void setCursor(String name, Control control)
	{
		if (control == null || control.isDisposed())
			return;
		int style = SWT.CURSOR_ARROW;
		for (int i = 0; i < CURSORS.length; i += 2)
			if (CURSORS[i].equals(name))
				style = (Integer)CURSORS[i + 1];
		String key = Integer.toString(style);
		Cursor c = ourCursors.get(key);
		if (c == null)
			ourCursors.put(key, c = new Cursor(control.getDisplay(), style));
		control.setCursor(c);
	}

	public static void disposeAllCursors()
	{
		for (Cursor c : ourCursors.values())
			c.dispose();
		ourCursors.clear();
	}
}
