package com.adobe.thermo.undo;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.operations.AbstractOperation;
import org.eclipse.core.commands.operations.ICompositeOperation;
import org.eclipse.core.commands.operations.IOperationHistory;
import org.eclipse.core.commands.operations.IUndoContext;
import org.eclipse.core.commands.operations.IUndoableOperation;
import org.eclipse.core.commands.operations.ObjectUndoContext;
import org.eclipse.core.commands.operations.OperationHistoryFactory;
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

	private static class Transaction extends AbstractOperation implements ICompositeOperation
	{
		private final List<IUndoableOperation> myChildren = new ArrayList<IUndoableOperation>();

		Transaction(String inLabel)
		{
			super(inLabel);
			addContext(ourContext);
		}

		public void add(IUndoableOperation inOperation)
		{
			myChildren.add(inOperation);
		}

		public void remove(IUndoableOperation inOperation)
		{
			myChildren.remove(inOperation);
		}

		public IStatus execute(IProgressMonitor inMonitor, IAdaptable inInfo)
		{
			return Status.OK_STATUS;
		}

		public IStatus undo(IProgressMonitor inMonitor, IAdaptable inInfo) throws ExecutionException
		{
			for (int i = myChildren.size() - 1; i >= 0; i--)
				myChildren.get(i).undo(inMonitor, inInfo);
			return Status.OK_STATUS;
		}

		public IStatus redo(IProgressMonitor inMonitor, IAdaptable inInfo) throws ExecutionException
		{
			for (IUndoableOperation child : myChildren)
				child.redo(inMonitor, inInfo);
			return Status.OK_STATUS;
		}
	}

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
		if (myDepth++ == 0)
			getHistory().openOperation(new Transaction(inLabel), IOperationHistory.EXECUTE);
	}

	public void endUndoTransaction()
	{
		if (--myDepth == 0)
			getHistory().closeOperation(true, true, IOperationHistory.EXECUTE);
	}
}
