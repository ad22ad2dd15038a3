package com.adobe.thermo.undo;

import org.eclipse.core.commands.operations.AbstractOperation;
import org.eclipse.core.commands.operations.IOperationHistory;
import org.eclipse.core.commands.operations.IUndoContext;
import org.eclipse.core.commands.operations.ObjectUndoContext;
import org.eclipse.core.commands.operations.OperationHistoryFactory;
import org.eclipse.core.commands.operations.TriggeredOperations;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/** SHIM (owned by helper doc): a transaction groups the operations run in it into one undo step. */
public class ThermoUndoSystem
{
	private static final ThermoUndoSystem ourInstance = new ThermoUndoSystem();
	private static final IUndoContext ourContext = new ObjectUndoContext(ourInstance);
	private int myDepth;

	public static ThermoUndoSystem getInstance()
	{
		return ourInstance;
	}

	public static IUndoContext getContext()
	{
		return ourContext;
	}

	public IOperationHistory getHistory()
	{
		return OperationHistoryFactory.getOperationHistory();
	}

	public void beginUndoTransaction(String inLabel)
	{
		if (myDepth++ > 0)
			return;
		TriggeredOperations t = new TriggeredOperations(new AbstractOperation(inLabel)
		{
			public IStatus execute(IProgressMonitor m, IAdaptable a) { return Status.OK_STATUS; }
			public IStatus undo(IProgressMonitor m, IAdaptable a) { return Status.OK_STATUS; }
			public IStatus redo(IProgressMonitor m, IAdaptable a) { return Status.OK_STATUS; }
		}, getHistory());
		t.addContext(ourContext);
		getHistory().openOperation(t, IOperationHistory.EXECUTE);
	}

	public void endUndoTransaction()
	{
		if (--myDepth == 0)
			getHistory().closeOperation(true, true, IOperationHistory.EXECUTE);
	}
}
