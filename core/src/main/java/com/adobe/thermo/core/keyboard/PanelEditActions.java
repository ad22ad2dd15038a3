/*
 * Holds five actions that act on whichever text control has the focus when they run, and installs
 * the global forwarding actions on views. initialize() is meant to run once, on the workbench's UI
 * thread. It adds a display-wide FocusIn filter so that GlobalEditActions recomputes its enabled
 * states on every focus change. It also adds a part listener, on current and future windows, that
 * gives each activated view the global edit and undo/redo handlers. GlobalEditActions reaches
 * these text actions through getAction() whenever hasTextFocus() is true.
 */
package com.adobe.thermo.core.keyboard;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IActionBars;
import org.eclipse.ui.IPartListener2;
import org.eclipse.ui.IViewSite;
import org.eclipse.ui.IWindowListener;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchPartReference;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.actions.ActionFactory;

import com.adobe.thermo.undo.GlobalUndoRedoActions;

/**
 * The edit actions of the panels: cut, copy, paste, delete and select all on the text field that
 * has the focus. initialize() hands the global edit actions (and undo and redo) to every view without edit handlers of
 * its own when it becomes active, so the window's Edit commands reach the panels too, and makes
 * them follow the focus.
 */
public class PanelEditActions
{
	private static final PanelEditActions instance = new PanelEditActions();

	public static PanelEditActions getInstance()
	{
		return instance;
	}

	/**
	 * Sized like the array in GlobalEditActions, but only CUT..SELECT_ALL are filled; index
	 * DESELECT_ALL stays null.
	 */
	private final IAction[] actions = new IAction[6];

	private PanelEditActions()
	{
		for (int i = GlobalEditActions.CUT; i <= GlobalEditActions.SELECT_ALL; i++)
		{
			// Copied into a final local so the anonymous action can capture its operation.
			final int op = i;
			actions[i] = new Action()
			{
				@Override
				public void run()
				{
					// The focus control is looked up when the action runs, not when it was
					// created.
					perform(op, Display.getCurrent().getFocusControl());
				}
			};
		}
	}

	public void initialize()
	{
		Display display = PlatformUI.getWorkbench().getDisplay();
		// The filter is added on a later turn of the UI loop. From then on, every FocusIn anywhere
		// in the display triggers an update.
		display.asyncExec(() -> display.addFilter(SWT.FocusIn, event -> GlobalEditActions.getInstance().update()));
		final IPartListener2 partListener = new IPartListener2()
		{
			public void partActivated(IWorkbenchPartReference partRef)
			{
				IWorkbenchPart part = partRef.getPart(false);
				if (part == null || !(part.getSite() instanceof IViewSite))
					return;
				// Views with edit handlers of their own keep them.
				IActionBars actionBars = ((IViewSite) part.getSite()).getActionBars();
				IAction cut = actionBars.getGlobalActionHandler(ActionFactory.CUT.getId());
				// A view gets the handlers when it has no cut handler, or when its cut handler is
				// already the global one, as on a repeated activation. Any other cut handler means
				// the view keeps its own handlers.
				if (cut == null || cut == GlobalEditActions.getInstance().getCutAction())
				{
					GlobalEditActions.getInstance().addToActionBars(actionBars);
					GlobalUndoRedoActions.getInstance().addToActionBars(actionBars);
				}
			}
		};
		// Windows open now get the listener here; windows opened later get it through
		// windowOpened.
		for (IWorkbenchWindow window : PlatformUI.getWorkbench().getWorkbenchWindows())
			window.getPartService().addPartListener(partListener);
		PlatformUI.getWorkbench().addWindowListener(new IWindowListener()
		{
			public void windowOpened(IWorkbenchWindow window)
			{
				window.getPartService().addPartListener(partListener);
			}

			public void windowActivated(IWorkbenchWindow window)
			{
			}

			public void windowDeactivated(IWorkbenchWindow window)
			{
			}

			public void windowClosed(IWorkbenchWindow window)
			{
			}
		});
	}

	boolean hasTextFocus()
	{
		Display display = Display.getCurrent();
		// Off the UI thread there is no current display, so the answer is false.
		Control focus = display == null ? null : display.getFocusControl();
		return focus instanceof Text || focus instanceof StyledText || focus instanceof Combo;
	}

	IAction getAction(int index)
	{
		return actions[index];
	}

	private static void perform(int op, Control focus)
	{
		if (focus instanceof Text)
		{
			Text text = (Text) focus;
			switch (op)
			{
			case GlobalEditActions.CUT: text.cut(); break;
			case GlobalEditActions.COPY: text.copy(); break;
			case GlobalEditActions.PASTE: text.paste(); break;
			// Inserting an empty string replaces the selection, which deletes the selected text.
			case GlobalEditActions.DELETE: text.insert(""); break;
			case GlobalEditActions.SELECT_ALL: text.selectAll(); break;
			}
		}
		else if (focus instanceof StyledText)
		{
			StyledText text = (StyledText) focus;
			switch (op)
			{
			case GlobalEditActions.CUT: text.cut(); break;
			case GlobalEditActions.COPY: text.copy(); break;
			case GlobalEditActions.PASTE: text.paste(); break;
			case GlobalEditActions.DELETE: text.insert(""); break;
			case GlobalEditActions.SELECT_ALL: text.selectAll(); break;
			}
		}
		else if (focus instanceof Combo)
		{
			Combo combo = (Combo) focus;
			switch (op)
			{
			case GlobalEditActions.CUT: combo.cut(); break;
			case GlobalEditActions.COPY: combo.copy(); break;
			case GlobalEditActions.PASTE: combo.paste(); break;
			case GlobalEditActions.DELETE:
				// Combo has no insert, so the selection is cut out by hand: "hello" with selection
				// (1, 3) becomes "h" + "lo" = "hlo", with the caret left at 1.
				Point sel = combo.getSelection();
				String value = combo.getText();
				combo.setText(value.substring(0, sel.x) + value.substring(sel.y));
				combo.setSelection(new Point(sel.x, sel.x));
				break;
			case GlobalEditActions.SELECT_ALL: combo.setSelection(new Point(0, combo.getText().length())); break;
			}
		}
	}
}
