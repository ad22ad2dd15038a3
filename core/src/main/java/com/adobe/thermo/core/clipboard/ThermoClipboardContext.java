/*
 * Holds a random id for the current copy context. clear replaces the id, then notifies every
 * listener, so items tagged with the old id no longer match.
 */
package com.adobe.thermo.core.clipboard;

import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The context copied items carry on the clipboard: items copied in another context (another run or
 * before clear(), as when a new project starts) are not pasted as model items.
 */
public class ThermoClipboardContext
{
	private static final CopyOnWriteArrayList<IThermoClipboardContextListener> ourListeners = new CopyOnWriteArrayList<IThermoClipboardContextListener>();
	/**
	 * volatile so that getContext on any thread sees the id most recently set by clear.
	 */
	private static volatile String ourContext = UUID.randomUUID().toString();

	public static String getContext()
	{
		return ourContext;
	}

	/** Starts a new context: what was copied before can no longer be pasted as items. */
	public static void clear()
	{
		ourContext = UUID.randomUUID().toString();
		for (IThermoClipboardContextListener l : ourListeners)
			l.contextChanged();
	}

	public static void addListener(IThermoClipboardContextListener l)
	{
		ourListeners.addIfAbsent(l);
	}
}
