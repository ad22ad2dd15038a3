/*
 * Stand-in for the host IDE's native control that holds an embedded player's stage (osnative):
 * a plain SWT composite.
 */
package com.adobe.flexbuilder.utils.osnative;

import org.eclipse.swt.widgets.Composite;

public class PlayerControl extends Composite
{
	public PlayerControl(Composite parent, int style)
	{
		super(parent, style);
	}

	/** Gives the keyboard focus to the stage. */
	public void focusStage()
	{
		setFocus();
	}

	/** Releases the mouse the stage holds, so that a native pop-up can take it. */
	public void aboutToOpenNativePopup()
	{
		setCapture(false);
	}
}
