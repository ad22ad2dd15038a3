/*
 * Owns the workbench's global Undo and Redo actions and decides where each step goes. perform asks
 * RichTextUndoInterceptor first and otherwise uses the ThermoUndoSystem history under its context.
 * updateEnabledState recomputes both actions after every history event on the UI thread and after
 * every perform. addToActionBars installs the actions as global handlers in a part's action bars.
 */
package com.adobe.thermo.undo;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.operations.IOperationHistory;
import org.eclipse.core.commands.operations.IUndoableOperation;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IActionBars;
import org.eclipse.ui.actions.ActionFactory;

import com.adobe.flexbuilder.util.logging.GlobalLog;

/**
 * The workbench Undo and Redo actions over the document history (or the text editor, while it
 * intercepts undo). Their enabled state and labels follow the history.
 */
public class GlobalUndoRedoActions
{
	private static GlobalUndoRedoActions instance;

	/**
	 * Lazy and synchronized; the first call builds the actions and attaches them to the
	 * ThermoUndoSystem history.
	 */
	public static synchronized GlobalUndoRedoActions getInstance()
	{
		if (instance == null)
			instance = new GlobalUndoRedoActions();
		return instance;
	}

	private final IAction undo = new Action("Undo")
	{
		public void run() { perform(true); }
	};
	private final IAction redo = new Action("Redo")
	{
		public void run() { perform(false); }
	};

	private GlobalUndoRedoActions()
	{
		// The workbench ids and command ids let the standard Edit menu entries and key bindings
		// reach these actions.
		undo.setId(ActionFactory.UNDO.getId());
		undo.setActionDefinitionId("org.eclipse.ui.edit.undo");
		redo.setId(ActionFactory.REDO.getId());
		redo.setActionDefinitionId("org.eclipse.ui.edit.redo");
		history().addOperationHistoryListener(e -> {
			// Display.getCurrent is non-null only on a UI thread, so history events from other
			// threads leave the actions as they are until the next update.
			Display d = Display.getCurrent();
			if (d != null)
				updateEnabledState();
		});
		updateEnabledState();
	}

	private static IOperationHistory history() { return ThermoUndoSystem.getInstance().getHistory(); }

	private void perform(boolean isUndo)
	{
		RichTextUndoInterceptor.UndoInterface t = isUndo ? RichTextUndoInterceptor.getInstance().undoTarget() : RichTextUndoInterceptor.getInstance().redoTarget();
		try
		{
			// The editor takes the step only while it reports it can undo or redo; otherwise the
			// step goes to the history.
			if (t != null)
			{
				if (isUndo)
					t.undo();
				else
					t.redo();
			}
			else if (isUndo)
				history().undo(ThermoUndoSystem.getContext(), null, null);
			else
				history().redo(ThermoUndoSystem.getContext(), null, null);
		}
		catch (ExecutionException e)
		{
			// A failed step is logged, not thrown, and the actions are still refreshed.
			GlobalLog.log(isUndo ? "Undo failed" : "Redo failed", e);
		}
		// Undo in the editor fires no history event, so the state is refreshed here.
		updateEnabledState();
	}

	public IAction getUndoAction() { return undo; }
	public IAction getRedoAction() { return redo; }

	/** Enables the actions when there is something to undo or redo, and names the step in their labels. */
	public void updateEnabledState()
	{
		RichTextUndoInterceptor r = RichTextUndoInterceptor.getInstance();
		IUndoableOperation u = history().getUndoOperation(ThermoUndoSystem.getContext());
		IUndoableOperation d = history().getRedoOperation(ThermoUndoSystem.getContext());
		undo.setEnabled(r.undoTarget() != null || u != null);
		redo.setEnabled(r.redoTarget() != null || d != null);
		// While the editor intercepts, the label stays plain. Otherwise it names the step: an
		// operation labelled "Delete a.png" gives "Undo Delete a.png".
		undo.setText(u == null || r.undoTarget() != null ? "Undo" : "Undo " + u.getLabel());
		redo.setText(d == null || r.redoTarget() != null ? "Redo" : "Redo " + d.getLabel());
	}

	public void addToActionBars(IActionBars bars)
	{
		bars.setGlobalActionHandler(ActionFactory.UNDO.getId(), undo);
		bars.setGlobalActionHandler(ActionFactory.REDO.getId(), redo);
		// updateActionBars makes the new handlers take effect at once.
		bars.updateActionBars();
	}
}
