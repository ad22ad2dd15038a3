/*
 * Defers selection-change delivery to the end of an edit batch, and optionally to the UI thread's
 * next idle moment, so that a burst of changes reaches the target as a single call.
 */
package com.adobe.thermo.utils;

import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.swt.widgets.Display;

import com.adobe.thermo.batching.EditBatchingManager;

public class SelectionUtils
{
	private SelectionUtils()
	{
	}

	/**
	 * Passes selection changes on to a listener, once for all the changes made during an edit
	 * batch (when the batch ends). With async set, each change is also put off until the UI thread
	 * is idle, several changes before then giving one call.
	 */
	public static class DeferredSelectionChangedListener implements ISelectionChangedListener, EditBatchingManager.IListener
	{
		private final ISelectionChangedListener target;
		private final boolean async;
		/**
		 * Only the latest event is kept; earlier ones made before delivery are dropped.
		 */
		private SelectionChangedEvent pending;
		private boolean posted;

		public DeferredSelectionChangedListener(ISelectionChangedListener target, boolean async)
		{
			this.target = target;
			this.async = async;
		}

		public void selectionChanged(SelectionChangedEvent event)
		{
			pending = event;
			if (EditBatchingManager.getInstance().isInBatch())
				EditBatchingManager.getInstance().addListener(this);
			else
				deliver();
		}

		public void beginBatch()
		{
		}

		public void endBatch()
		{
			// Removed at once, so later batches are not heard unless a new change arrives.
			EditBatchingManager.getInstance().removeListener(this);
			deliver();
		}

		private void deliver()
		{
			if (!async)
				fire();
			else if (!posted)
			{
				posted = true;
				// The posted flag lets only one asynchronous run be queued, however many changes
				// arrive before it runs.
				Display.getDefault().asyncExec(() -> {
					posted = false;
					fire();
				});
			}
		}

		private void fire()
		{
			SelectionChangedEvent event = pending;
			// Cleared before the target runs, so a change that the target causes is stored again
			// and not lost.
			pending = null;
			if (event != null)
				target.selectionChanged(event);
		}
	}
}
