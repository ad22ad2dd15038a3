/*
 * Counts nested long-running operations the same way edit batches are counted. Listeners hear true
 * only when the count goes from 0 to 1 and false when it returns to 0, so begin and end calls must
 * be paired.
 */
package com.adobe.thermo.batching;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Counts nested long-running operations; listeners (the busy cursor) hear when the first begins
 * and the last ends.
 */
public class LongRunningOperationMonitor
{
	public interface IListener
	{
		void operationStateChanged(boolean running);
	}

	private static final LongRunningOperationMonitor INSTANCE = new LongRunningOperationMonitor();
	private final CopyOnWriteArrayList<IListener> listeners = new CopyOnWriteArrayList<IListener>();
	private int depth;

	public static LongRunningOperationMonitor getInstance() { return INSTANCE; }

	public void addListener(IListener l) { listeners.addIfAbsent(l); }
	public boolean isRunning() { return depth > 0; }

	public void beginOperation()
	{
		// For example, begin, begin, end, end sends true once on the first call and false once on
		// the last.
		if (depth++ == 0)
			listeners.forEach(l -> l.operationStateChanged(true));
	}

	public void endOperation()
	{
		if (--depth == 0)
			listeners.forEach(l -> l.operationStateChanged(false));
	}
}
