/*
 * Keeps a nesting count of edit batches. Only the change from 0 to 1 and from 1 to 0 notifies
 * listeners, so every begin must be paired with an end. scheduleAsyncEdit posts an edit to the UI
 * thread and posts it again while a batch is still open.
 */
package com.adobe.thermo.batching;

import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.swt.widgets.Display;

/**
 * Counts nested edit batches and tells listeners when the outermost one begins and ends, so that
 * views can hold their updates until a batch of edits is done. Edits scheduled asynchronously run
 * on the UI thread once no batch is open.
 */
public class EditBatchingManager
{
	public interface IListener
	{
		void beginBatch();
		void endBatch();
	}

	private static final EditBatchingManager INSTANCE = new EditBatchingManager();
	private final CopyOnWriteArrayList<IListener> listeners = new CopyOnWriteArrayList<IListener>();
	private int depth;

	public static EditBatchingManager getInstance() { return INSTANCE; }

	public void addListener(IListener l) { listeners.addIfAbsent(l); }
	public void removeListener(IListener l) { listeners.remove(l); }
	public boolean isInBatch() { return depth > 0; }

	public void editBatchBegin()
	{
		// Calls must pair: begin, begin, end, end notifies beginBatch once on the first call and
		// endBatch once on the last.
		if (depth++ == 0)
			for (IListener l : listeners)
				l.beginBatch();
	}

	public void editBatchEnd()
	{
		if (--depth == 0)
			for (IListener l : listeners)
				l.endBatch();
	}

	/** Runs the edit later on the UI thread, in a batch of its own, after any open batch has ended. */
	public void scheduleAsyncEdit(Runnable edit, String name)
	{
		Display.getDefault().asyncExec(() -> {
			// While a batch is open the edit is posted again to the back of the queue instead of
			// running, so it waits until the batch closes.
			if (depth > 0)
			{
				scheduleAsyncEdit(edit, name);
				return;
			}
			// The edit's own begin/end pair makes listeners hold their updates during it; finally
			// closes the batch even if the edit throws.
			editBatchBegin();
			try
			{
				edit.run();
			}
			finally
			{
				editBatchEnd();
			}
		});
	}
}
