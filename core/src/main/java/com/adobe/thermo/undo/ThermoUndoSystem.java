/*
 * Tracks nested begin and end calls in a stack of levels, opening one composite operation in the
 * platform history when the first level opens and closing it when the last closes. Model edits
 * made meanwhile are added to that operation by the history. Closing either records it as a new
 * undo step, merges it into the previous step (supplemental), or drops it when nothing was edited.
 * Undo and redo replay the collected edits and then run the stored edit-state snapshots.
 */
package com.adobe.thermo.undo;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.core.commands.operations.AbstractOperation;
import org.eclipse.core.commands.operations.ICompositeOperation;
import org.eclipse.core.commands.operations.IOperationHistory;
import org.eclipse.core.commands.operations.IUndoContext;
import org.eclipse.core.commands.operations.IUndoableOperation;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

import com.adobe.flexbuilder.designmodel.DesignModelManager;
import com.adobe.flexbuilder.designmodel.IThermoOperationHistory;
import com.adobe.thermo.batching.EditBatchingManager;

/**
 * Groups document edits into undo steps. All model edits between beginUndoTransaction and the
 * matching endUndoTransaction become one operation of the history; nested transactions join the
 * outer one. A supplemental transaction adds its edits to the last undo step instead of making a
 * new one. Registered snapshot generators record the edit state before and after each step, which
 * undo and redo restore.
 */
public class ThermoUndoSystem
{
	private static final ThermoUndoSystem INSTANCE = new ThermoUndoSystem();

	public static ThermoUndoSystem getInstance() { return INSTANCE; }
	public static IUndoContext getContext() { return DesignModelManager.CONTEXT; }

	/**
	 * Copy-on-write, so a generator may register while another thread is taking a snapshot.
	 */
	private final List<IEditStateSnapshotGenerator> generators = new CopyOnWriteArrayList<IEditStateSnapshotGenerator>();
	/** Whether each open level began an edit batch. */
	private final List<Boolean> levels = new ArrayList<Boolean>();
	/**
	 * The transaction that the outermost open level began; null when no level is open.
	 */
	private Transaction open;
	/**
	 * A pending before-snapshot from takeBeforeSnapshot, used once by the next outermost begin.
	 */
	private List<Runnable> before;
	/** Whether a transaction's undo or redo is running. */
	private static boolean applying;

	public IOperationHistory getHistory() { return DesignModelManager.getOperationHistory(); }
	public IThermoOperationHistory getThermoHistory() { return DesignModelManager.getThermoHistory(); }

	public void registerSnapshotGenerator(IEditStateSnapshotGenerator g) { generators.add(g); }

	/** Records the edit state now as the state the next undo step returns to. */
	public void takeBeforeSnapshot() { before = snapshot(); }

	/**
	 * Each generator returns a Runnable that restores the state it captured; the list keeps
	 * registration order.
	 */
	List<Runnable> snapshot()
	{
		List<Runnable> r = new ArrayList<Runnable>();
		for (IEditStateSnapshotGenerator g : generators)
			r.add(g.takeSnapshot());
		return r;
	}

	public void beginUndoTransaction(String label) { begin(label, true, false); }
	public void beginUndoTransactionWithoutEditBatching(String label) { begin(label, false, false); }
	/** Opens a supplemental transaction; false (and nothing opened) while an undo or redo is being applied. */
	public boolean beginSupplementalUndoTransaction(String label)
	{
		// Edits that undo or redo replays must not open a new step, so the request is refused
		// instead.
		if (applying)
			return false;
		begin(label, true, true);
		return true;
	}
	public void endUndoTransaction() { end(); }
	public void endSupplementalUndoTransaction() { end(); }

	/** Whether the outermost open transaction is a supplemental one. */
	public boolean isInSupplemental() { return open != null && open.supplemental; }

	/**
	 * Only the first level creates a transaction; inner levels only push their batch flag so that
	 * end can pair batch begins and ends.
	 */
	private void begin(String label, boolean batch, boolean supplemental)
	{
		if (levels.isEmpty())
		{
			// A snapshot from takeBeforeSnapshot wins over one taken now, and is cleared so that
			// it never serves a second transaction.
			open = new Transaction(label, supplemental, before != null ? before : snapshot());
			before = null;
			getHistory().openOperation(open, IOperationHistory.EXECUTE);
		}
		levels.add(batch);
		if (batch)
			EditBatchingManager.getInstance().editBatchBegin();
	}

	private void end()
	{
		// Calls must pair with begins: this removes the innermost level, and ends a batch only if
		// that level began one. With no open level, the remove throws.
		if (levels.remove(levels.size() - 1))
			EditBatchingManager.getInstance().editBatchEnd();
		if (!levels.isEmpty())
			return;
		Transaction t = open;
		open = null;
		// The after-state is taken once all batches have closed, so it reflects every edit of the
		// step.
		t.after = snapshot();
		// Read before closing, so this is the step that came before the one being closed.
		IUndoableOperation last = getHistory().getUndoOperation(getContext());
		boolean merge = t.supplemental && last instanceof Transaction;
		// The operation is added to the history only if it has edits and is not being merged; an
		// empty transaction leaves no undo step.
		getHistory().closeOperation(true, !t.ops.isEmpty() && !merge, IOperationHistory.EXECUTE);
		// When merging, the previous step takes these edits and the new after-state but keeps its
		// own before-state, so a single undo goes back past both.
		if (merge)
		{
			((Transaction)last).ops.addAll(t.ops);
			((Transaction)last).after = t.after;
		}
		GlobalUndoRedoActions.getInstance().updateEnabledState();
	}

	/** Forgets every undo and redo step. */
	public void permanentlyDeleteAllUndoHistory()
	{
		// Disposes undo, redo and flushed operations of the shared context.
		getHistory().dispose(getContext(), true, true, true);
		GlobalUndoRedoActions.getInstance().updateEnabledState();
	}

	/** One undo step: the edits made while it was open, and the edit states before and after them. */
	private static class Transaction extends AbstractOperation implements ICompositeOperation
	{
		final boolean supplemental;
		final List<IUndoableOperation> ops = new ArrayList<IUndoableOperation>();
		final List<Runnable> before;
		List<Runnable> after;

		Transaction(String label, boolean supplemental, List<Runnable> before)
		{
			super(label);
			this.supplemental = supplemental;
			this.before = before;
			addContext(getContext());
		}

		public void add(IUndoableOperation op) { ops.add(op); }
		public void remove(IUndoableOperation op) { ops.remove(op); }
		public IStatus execute(IProgressMonitor m, IAdaptable a) { return Status.OK_STATUS; }

		public IStatus undo(IProgressMonitor m, IAdaptable a)
		{
			applying = true;
			try
			{
				// Edits are undone newest first, so each one sees the state that it left behind.
				for (int i = ops.size() - 1; i >= 0; i--)
					ops.get(i).undo(m, a);
			}
			catch (org.eclipse.core.commands.ExecutionException e)
			{
				// On failure the before-snapshot is not restored, and edits earlier in the list
				// stay applied.
				return Status.error(e.getMessage(), e);
			}
			finally
			{
				applying = false;
			}
			// Runs after the flag is cleared, so work done by a restorer is not treated as replay.
			before.forEach(Runnable::run);
			return Status.OK_STATUS;
		}

		public IStatus redo(IProgressMonitor m, IAdaptable a)
		{
			applying = true;
			try
			{
				// Redo replays the edits in their original order.
				for (IUndoableOperation o : ops)
					o.redo(m, a);
			}
			catch (org.eclipse.core.commands.ExecutionException e)
			{
				return Status.error(e.getMessage(), e);
			}
			finally
			{
				applying = false;
			}
			// The after-state is null until end has set it.
			if (after != null)
				after.forEach(Runnable::run);
			return Status.OK_STATUS;
		}
	}
}
