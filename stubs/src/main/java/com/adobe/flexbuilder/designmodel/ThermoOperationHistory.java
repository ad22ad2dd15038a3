// Stand-in for the host IDE's design model: the one operation history, telling listeners when an undo or redo begins and ends.
package com.adobe.flexbuilder.designmodel;

import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.core.commands.operations.DefaultOperationHistory;
import org.eclipse.core.commands.operations.IOperationHistory;
import org.eclipse.core.commands.operations.OperationHistoryEvent;

import com.adobe.flexbuilder.designmodel.IThermoOperationHistoryListener.States;

class ThermoOperationHistory implements IThermoOperationHistory
{
	final IOperationHistory history = new DefaultOperationHistory();
	private final CopyOnWriteArrayList<IThermoOperationHistoryListener> listeners = new CopyOnWriteArrayList<>();
	private States state = States.UNDOREDO_NONE;

	ThermoOperationHistory()
	{
		history.addOperationHistoryListener(e -> {
			switch (e.getEventType())
			{
				case OperationHistoryEvent.ABOUT_TO_UNDO:
				case OperationHistoryEvent.ABOUT_TO_REDO:
					fire(States.UNDOREDO_BEGINNING);
					break;
				case OperationHistoryEvent.UNDONE:
				case OperationHistoryEvent.REDONE:
				case OperationHistoryEvent.OPERATION_NOT_OK:
					if (state != States.UNDOREDO_NONE)
					{
						fire(States.UNDOREDO_EDITSTATERESTORE);
						fire(States.UNDOREDO_NONE);
					}
					break;
				default:
			}
		});
	}

	public void addThermoOperationHistoryListener(IThermoOperationHistoryListener l) { listeners.addIfAbsent(l); }
	public void removeThermoOperationHistoryListener(IThermoOperationHistoryListener l) { listeners.remove(l); }

	public boolean isInsideUndoRedo(Flag flag)
	{
		return state == States.UNDOREDO_BEGINNING || flag == Flag.EDIT_AND_CONTEXT && state == States.UNDOREDO_EDITSTATERESTORE;
	}

	private void fire(States s)
	{
		state = s;
		for (IThermoOperationHistoryListener l : listeners)
			l.undoRedoStateChanged(s);
	}
}
