// SHIM (compile only): the doc helper writes the real global undo/redo actions.
package com.adobe.thermo.undo;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.ui.IActionBars;
import org.eclipse.ui.actions.ActionFactory;

public class GlobalUndoRedoActions
{
	private static final GlobalUndoRedoActions instance = new GlobalUndoRedoActions();
	private final IAction undo = new Action("Undo") {};
	private final IAction redo = new Action("Redo") {};

	public static GlobalUndoRedoActions getInstance()
	{
		return instance;
	}

	public IAction getUndoAction()
	{
		return undo;
	}

	public IAction getRedoAction()
	{
		return redo;
	}

	public void updateEnabledState()
	{
	}

	public void addToActionBars(IActionBars bars)
	{
		bars.setGlobalActionHandler(ActionFactory.UNDO.getId(), undo);
		bars.setGlobalActionHandler(ActionFactory.REDO.getId(), redo);
	}
}
