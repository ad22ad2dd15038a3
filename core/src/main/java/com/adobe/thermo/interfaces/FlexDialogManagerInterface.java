/*
 * Shows the movies' dialogs and keeps Java waiting on them. doModal registers a result handler
 * with the tracker, asks the movie to open the dialog, then spins in waitFor until the handler
 * reports it closed. doRunnable opens a dialog, runs the work on the calling thread, wraps any
 * failure, and always asks the movie to close the dialog. The setDialog methods forward message,
 * warning and progress values to the movie.
 */
package com.adobe.thermo.interfaces;

import com.adobe.thermo.core.flashviews.FlexDialogResultHandler;
import com.adobe.thermo.core.flashviews.FlexDialogTracker;

import java.util.Map;
import java.util.function.BooleanSupplier;

import org.eclipse.swt.SWT;
import org.eclipse.swt.SWTException;
import org.eclipse.swt.widgets.Display;

/**
 * The movies' dialogs. doModal shows one and waits, running the event loop, until the movie closes
 * it (FlexDialogTracker.dialogClosed). doRunnable shows the progress dialog while the work runs
 * (on this thread, which the work keeps alive by running the event loop); a failure of the work
 * comes back as an SWTException holding it.
 */
public class FlexDialogManagerInterface extends FlexInterface
{
	private static final FlexDialogManagerInterface ourInstance = new FlexDialogManagerInterface();

	public static FlexDialogManagerInterface getInstance()
	{
		return ourInstance;
	}

	public FlexDialogResultHandler doModal(String inDialogName, Map<String, Object> inData)
	{
		FlexDialogResultHandler result = new FlexDialogResultHandler(inData);
		// Registered before the movie is asked to open the dialog, so the handler is already in
		// place when the movie reports a close.
		FlexDialogTracker.getInstance().modalOpened(inDialogName, result);
		call("doModal", inDialogName, inData);
		waitFor(result::isClosed);
		return result;
	}

	public void doRunnable(String inDialogName, Map<String, Object> inData, Runnable inWork)
	{
		call("doRunnable", inDialogName, inData);
		try
		{
			inWork.run();
		}
		catch (Throwable t)
		{
			SWTException e = new SWTException(SWT.ERROR_FAILED_EXEC);
			e.throwable = t;
			throw e;
		}
		finally
		{
			// In finally, so the dialog is closed whether the work returns or throws.
			call("closeDialog", inDialogName);
		}
	}

	public void setDialogMessage(String inMessage)
	{
		call("setDialogMessage", inMessage);
	}

	public void setDialogWarning(String inWarning)
	{
		call("setDialogWarning", inWarning);
	}

	public void setDialogProgress(int inWorked, int inTotal)
	{
		call("setDialogProgress", inWorked, inTotal);
	}

	private static void waitFor(BooleanSupplier inDone)
	{
		Display display = Display.getCurrent();
		// Without an SWT display on this thread it polls every 10 ms; on a UI thread it dispatches
		// pending events and sleeps when none are queued, so the movie's close message can be
		// handled.
		while (!inDone.getAsBoolean())
			if (display == null)
				try
				{
					Thread.sleep(10);
				}
				catch (InterruptedException e)
				{
					// An interrupt ends the wait early, so doModal may return a handler that is
					// not yet closed.
					return;
				}
			else if (!display.readAndDispatch())
				display.sleep();
	}
}
