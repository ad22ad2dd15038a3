/*
 * Adapts the Eclipse IProgressMonitor calls of a long task to the one progress dialog reached
 * through FlexDialogManagerInterface.getInstance(). beginTask records the total and resets the
 * dialog to zero, worked and internalWorked add to a running amount, and done fills the bar. The
 * dialog shows the fixed message given at construction when there is one, and otherwise the task
 * or subtask name. Cancellation is only a flag set through setCanceled and read through
 * isCanceled, and nothing here acts on it.
 */
package com.adobe.thermo.core.flashviews;

import com.adobe.thermo.interfaces.FlexDialogManagerInterface;

import org.eclipse.core.runtime.IProgressMonitor;

/** Shows a task's progress in the movies' progress dialog (FlexDialogManagerInterface.doRunnable). */
public class FlexDialogProgressMonitor implements IProgressMonitor
{
	private final String myMessage;
	/**
	 * Volatile, so a cancel set on one thread is seen by the task polling isCanceled on another.
	 */
	private volatile boolean myCanceled;
	private int myTotal;
	/**
	 * A double so fractional internalWorked amounts add up, truncated only when sent to the
	 * dialog: three calls of 0.5 give 1.5, shown as 1.
	 */
	private double myWorked;

	/** inMessage, if not null, is shown in place of the task names. */
	public FlexDialogProgressMonitor(String inMessage)
	{
		myMessage = inMessage;
	}

	public void beginTask(String inName, int inTotalWork)
	{
		myTotal = inTotalWork;
		myWorked = 0;
		setTaskName(inName);
		FlexDialogManagerInterface.getInstance().setDialogProgress(0, inTotalWork);
	}

	public void done()
	{
		// Reports total of total rather than the amount worked, so the bar shows complete even
		// when the task reported less.
		FlexDialogManagerInterface.getInstance().setDialogProgress(myTotal, myTotal);
	}

	public void internalWorked(double inWork)
	{
		myWorked += inWork;
		FlexDialogManagerInterface.getInstance().setDialogProgress((int)myWorked, myTotal);
	}

	public boolean isCanceled()
	{
		return myCanceled;
	}

	public void setCanceled(boolean inCanceled)
	{
		myCanceled = inCanceled;
	}

	public void setTaskName(String inName)
	{
		FlexDialogManagerInterface.getInstance().setDialogMessage(myMessage != null ? myMessage : inName);
	}

	public void subTask(String inName)
	{
		// Subtask names never replace the fixed message, and null or empty names leave the current
		// message in place.
		if (myMessage == null && inName != null && !inName.isEmpty())
			FlexDialogManagerInterface.getInstance().setDialogMessage(inName);
	}

	public void worked(int inWork)
	{
		internalWorked(inWork);
	}
}
