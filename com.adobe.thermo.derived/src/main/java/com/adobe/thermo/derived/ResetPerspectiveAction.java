/*
 * Reset-perspective action, bound to the workbench's standard reset command id, that asks for
 * confirmation in an OK/Cancel dialog before resetting the page's perspective. After a reset it
 * passes that perspective to every listener in a static list, which is shared by all instances and
 * created on the first addListener call.
 */
package com.adobe.thermo.derived;

import java.util.ArrayList;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.window.Window;
import org.eclipse.ui.IPerspectiveDescriptor;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.internal.PerspectiveAction;

public class ResetPerspectiveAction extends PerspectiveAction
{
	public ResetPerspectiveAction(IWorkbenchWindow window)
	{
		super(window);
		setText(DerivedMessages.getString("Actions.resetPerspective"));
		setActionDefinitionId("org.eclipse.ui.window.resetPerspective");
		setId("resetPerspective");
	}

	@Override
	protected void run(IWorkbenchPage page, IPerspectiveDescriptor perspective)
	{
		String message = DerivedMessages.getString("ResetPerspective.confirm");
		String title = DerivedMessages.getString("ResetPerspective.title");
		String[] buttons = new String[] { IDialogConstants.OK_LABEL, IDialogConstants.CANCEL_LABEL };
		// Default button index 0 makes OK the default, and open() returns the pressed button's
		// index, so OK gives 0, which equals Window.OK; Cancel or closing the dialog does nothing.
		MessageDialog dialog = new MessageDialog(getWindow().getShell(), title, null, message, MessageDialog.QUESTION, buttons, 0);
		if (dialog.open() == Window.OK)
		{
			page.resetPerspective();
			notifyListeners(perspective);
		}
	}
	
	public interface IResetPerspectiveListener
	{
		void perspectiveReset(IPerspectiveDescriptor perspective);
	}

	/**
	 * Null until the first addListener call; duplicates are kept, so a listener added twice is
	 * notified twice.
	 */
	private static ArrayList<IResetPerspectiveListener> listeners;
	
	public static void addListener(IResetPerspectiveListener listener)
	{
		if (listeners == null)
			listeners = new ArrayList<IResetPerspectiveListener>();
		listeners.add(listener);
	}

	private static void notifyListeners(IPerspectiveDescriptor perspective)
	{
		if (listeners == null)
			return;
		// Listeners run in the order they were added, only after resetPerspective has returned.
		for (IResetPerspectiveListener listener : listeners)
			listener.perspectiveReset(perspective);
	}
}
