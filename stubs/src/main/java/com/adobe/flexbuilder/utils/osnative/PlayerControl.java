/*
 * Stand-in for the host IDE's native player control (SHIM: the package is owned by helper art): the
 * blank SWT control a player stage draws in.
 */
package com.adobe.flexbuilder.utils.osnative;

import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;

public class PlayerControl extends Canvas
{
	public PlayerControl(Composite inParent, int inStyle)
	{
		super(inParent, inStyle);
	}

	public void aboutToOpenNativePopup()
	{
	}

	public boolean focusStage()
	{
		return setFocus();
	}
}
