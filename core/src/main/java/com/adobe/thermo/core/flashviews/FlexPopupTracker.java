/*
 * Counts the movies' open pop-ups as they report opening and closing them, so isPopupOpen can
 * answer synchronously whether any is still open. All three methods share the one counter under
 * the instance lock.
 */
package com.adobe.thermo.core.flashviews;

import com.adobe.thermo.core.RemoteFunction;
import com.adobe.thermo.core.Synchronous;
import com.adobe.thermo.core.remoteobject.IRemoteObjectImplementation;

/** The movies report their pop-ups (menus, drop-downs) opening and closing here. */
public class FlexPopupTracker implements IRemoteObjectImplementation
{
	private static final FlexPopupTracker ourInstance = new FlexPopupTracker();

	private int myOpenCount;

	public static FlexPopupTracker getInstance()
	{
		return ourInstance;
	}

	@RemoteFunction
	public synchronized void popupOpened()
	{
		myOpenCount++;
	}

	@RemoteFunction
	public synchronized void popupClosed()
	{
		// Clamped at zero so an extra close can't leave the count negative and hide the next open
		// pop-up.
		myOpenCount = Math.max(0, myOpenCount - 1);
	}

	@RemoteFunction @Synchronous
	public synchronized boolean isPopupOpen()
	{
		return myOpenCount > 0;
	}
}
