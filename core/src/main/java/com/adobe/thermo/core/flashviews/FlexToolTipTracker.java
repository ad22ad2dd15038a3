/*
 * Keeps a count of native dialogs showing, raised and lowered by ToolTipDisabler, and answers the
 * movies' synchronous question whether tool tips may show.
 */
package com.adobe.thermo.core.flashviews;

import com.adobe.thermo.core.RemoteFunction;
import com.adobe.thermo.core.Synchronous;
import com.adobe.thermo.core.remoteobject.IRemoteObjectImplementation;

/** The movies ask here before showing a tool tip: none shows while a native dialog is up (ToolTipDisabler). */
public class FlexToolTipTracker implements IRemoteObjectImplementation
{
	private static final FlexToolTipTracker ourInstance = new FlexToolTipTracker();

	private int myDisabledCount;

	public static FlexToolTipTracker getInstance()
	{
		return ourInstance;
	}

	synchronized void disable(boolean inDisable)
	{
		// Each display adds one and each finish subtracts one, so nested dialogs keep tips off
		// until the last one finishes: two displays and one finish leave 1, disabled.
		myDisabledCount += inDisable ? 1 : -1;
	}

	@RemoteFunction @Synchronous
	public synchronized boolean areToolTipsEnabled()
	{
		// Compares with <= 0, so a count below zero still reads as enabled.
		return myDisabledCount <= 0;
	}
}
