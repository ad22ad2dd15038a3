/*
 * Stand-in for the host IDE's basic player input handlers: a click gives the player's control the
 * keyboard focus (there is no movie to pass the input on to).
 */
package com.adobe.flexide.playerview;

import com.adobe.flexide.embeddedplayer.ExternalPlayer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Control;

public class SimpleEventHandlers
{
	private final Control myControl;

	public SimpleEventHandlers(Control inControl, ExternalPlayer inPlayer)
	{
		myControl = inControl;
	}

	public void addAllHandlers()
	{
		myControl.addListener(SWT.MouseDown, e -> myControl.setFocus());
	}
}
