/*
 * Holds one shared set of six forwarding actions, indexed by the CUT..DESELECT_ALL constants that
 * PanelEditActions also uses for its array. The art board registers its real actions, and their
 * enabled changes trigger update(). The focus listeners and the panels' display filter trigger it
 * too, so each forwarding action copies the enabled state of the target it would run at that
 * moment. addToActionBars installs the first five as a part's global handlers.
 */
package com.adobe.thermo.core.keyboard;

import com.adobe.thermo.application.actions.Messages;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.IActionBars;
import org.eclipse.ui.actions.ActionFactory;

/**
 * The cut, copy, paste, delete, select all and deselect all actions of the window. Each one hands
 * its work to the art board's action while the art board has the focus or no text field of a panel
 * has it, and to the panel's action otherwise; its enabled state follows the action it would run.
 */
public class GlobalEditActions
{
	/**
	 * These indexes serve both arrays here and the array in PanelEditActions.
	 */
	static final int CUT = 0, COPY = 1, PASTE = 2, DELETE = 3, SELECT_ALL = 4, DESELECT_ALL = 5;

	private static final GlobalEditActions instance = new GlobalEditActions();

	public static GlobalEditActions getInstance()
	{
		return instance;
	}

	/**
	 * Filled by register. An entry stays null until the art board registers it, and its forwarding
	 * action stays disabled until then.
	 */
	private final IAction[] artBoardActions = new IAction[6];
	private final EditAction[] actions = new EditAction[6];
	private boolean artBoardFocused = false;

	private GlobalEditActions()
	{
		ActionFactory[] factories = { ActionFactory.CUT, ActionFactory.COPY, ActionFactory.PASTE,
				ActionFactory.DELETE, ActionFactory.SELECT_ALL };
		// Only the first five have workbench ids and command ids; deselect all gets just a label.
		for (int i = 0; i < factories.length; i++)
		{
			actions[i] = new EditAction(i);
			actions[i].setId(factories[i].getId());
			actions[i].setActionDefinitionId(factories[i].getCommandId());
		}
		actions[DESELECT_ALL] = new EditAction(DESELECT_ALL);
		actions[DESELECT_ALL].setText(Messages.getString("Action.DeselectAll"));
	}

	public void registerArtBoardEditActions(IAction cut, IAction copy, IAction paste, IAction delete)
	{
		register(CUT, cut);
		register(COPY, copy);
		register(PASTE, paste);
		register(DELETE, delete);
	}

	public void registerArtBoardSelectActions(IAction selectAll, IAction deselectAll)
	{
		register(SELECT_ALL, selectAll);
		register(DESELECT_ALL, deselectAll);
	}

	/** The art board's actions win while this control has the focus. */
	public void listenForArtboardFocus(Control control)
	{
		control.addFocusListener(new FocusListener()
		{
			public void focusGained(FocusEvent e)
			{
				artBoardFocused = true;
				update();
			}

			public void focusLost(FocusEvent e)
			{
				artBoardFocused = false;
				update();
			}
		});
	}

	public IAction getDeleteAction()
	{
		return actions[DELETE];
	}

	IAction getCutAction()
	{
		return actions[CUT];
	}

	public IAction getDeselectAllAction()
	{
		return actions[DESELECT_ALL];
	}

	/** Makes these actions the handlers of the window's edit commands while that part is active. */
	public void addToActionBars(IActionBars actionBars)
	{
		// SELECT_ALL is the last index that carries an id, so deselect all is never installed as a
		// handler.
		for (int i = CUT; i <= SELECT_ALL; i++)
			actionBars.setGlobalActionHandler(actions[i].getId(), actions[i]);
		actionBars.updateActionBars();
	}

	/** Recomputes every enabled state, after a change of focus or of a target's state. */
	void update()
	{
		for (EditAction action : actions)
		{
			IAction target = action.target();
			action.setEnabled(target != null && target.isEnabled());
		}
	}

	private void register(int index, IAction action)
	{
		artBoardActions[index] = action;
		// Any later enabled change of a registered action re-runs update for all six actions.
		action.addPropertyChangeListener(event -> {
			if (IAction.ENABLED.equals(event.getProperty()))
				update();
		});
		update();
	}

	private class EditAction extends Action
	{
		private final int index;

		EditAction(int index)
		{
			this.index = index;
			setEnabled(false);
		}

		IAction target()
		{
			// A panel text field wins only while the art board lacks the focus. PanelEditActions
			// has no deselect all action, so in that case deselect all has no target and is
			// disabled.
			if (!artBoardFocused && PanelEditActions.getInstance().hasTextFocus())
				return PanelEditActions.getInstance().getAction(index);
			return artBoardActions[index];
		}

		@Override
		public void run()
		{
			IAction target = target();
			// Checked again at run time, because the focus may have moved since the last update.
			if (target != null && target.isEnabled())
				target.run();
		}
	}
}
