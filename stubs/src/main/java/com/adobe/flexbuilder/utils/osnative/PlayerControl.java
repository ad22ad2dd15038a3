package com.adobe.flexbuilder.utils.osnative;

import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;

/** SHIM (owned by helper art): the SWT control a player stage draws in. */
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
