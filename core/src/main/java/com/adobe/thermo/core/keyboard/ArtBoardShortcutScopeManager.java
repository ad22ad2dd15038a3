/*
 * Tracks two static flags, whether an art board control has the focus and whether text is being
 * edited, and after each change recomputes which key binding context should be active, holding at
 * most one activation. The focus flag comes from the listener that listenForArtboardFocus
 * installs. The editing flag comes from matching begin and end calls.
 */
package com.adobe.thermo.core.keyboard;

import org.eclipse.core.commands.contexts.Context;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.contexts.IContextActivation;
import org.eclipse.ui.contexts.IContextService;

/**
 * The key binding scope of the art board: while the art board has the focus its context is
 * active, and while text is edited on it the text editing context replaces it, so that the
 * single-key tool shortcuts do not fire in the middle of typing.
 */
public class ArtBoardShortcutScopeManager
{
	public static final String ARTBOARD_CONTEXT = "com.adobe.thermo.contexts.artboard";
	public static final String ARTBOARD_TEXT_EDIT_CONTEXT = "com.adobe.thermo.contexts.artboardTextEdit";

	/**
	 * All members are static, so this state is shared by every control that is listened to.
	 */
	private static boolean focused = false;
	private static boolean editing = false;
	private static IContextActivation activation = null;

	public static void listenForArtboardFocus(Control control)
	{
		control.addFocusListener(new FocusListener()
		{
			public void focusGained(FocusEvent e)
			{
				focused = true;
				update();
			}

			public void focusLost(FocusEvent e)
			{
				focused = false;
				update();
			}
		});
	}

	public static void beginArtboardTextEdit()
	{
		editing = true;
		update();
	}

	public static void endArtboardTextEdit()
	{
		editing = false;
		update();
	}

	private static void update()
	{
		// No focus wants no context at all; focused with editing set wants the text edit context;
		// focused alone wants the art board context.
		String wanted = !focused ? null : editing ? ARTBOARD_TEXT_EDIT_CONTEXT : ARTBOARD_CONTEXT;
		// The wanted context is already active, so nothing is swapped; equals(null) is false, so
		// losing the focus always deactivates.
		if (activation != null && activation.getContextId().equals(wanted))
			return;
		IContextService service = PlatformUI.getWorkbench().getService(IContextService.class);
		if (activation != null)
			service.deactivateContext(activation);
		activation = null;
		if (wanted != null)
		{
			Context context = service.getContext(wanted);
			// A context not yet declared is defined on the fly with the window context as its
			// parent, so it exists before it is activated.
			if (!context.isDefined())
				context.define(wanted, null, IContextService.CONTEXT_ID_WINDOW);
			activation = service.activateContext(wanted);
		}
	}
}
