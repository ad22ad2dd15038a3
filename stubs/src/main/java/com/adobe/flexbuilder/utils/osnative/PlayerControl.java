package com.adobe.flexbuilder.utils.osnative;

import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;

/** SHIM (owned by helper art): the SWT control a player stage draws in. */
public class PlayerControl extends Canvas
{
	public PlayerControl(Composite parent, int style)
	{
		super(parent, style);
	}
}
