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

	/** A native pop-up opens over the stage: the stage lets go of the mouse. */
	public void aboutToOpenNativePopup()
	{
		setCapture(false);
	}

	public boolean focusStage()
	{
		return setFocus();
	}
}
