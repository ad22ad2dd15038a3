/*
 * Exposes a singleton remote object with one synchronous remote function. The function shows a
 * modal message box with an OK button and an optional Cancel button, and returns the index of the
 * pressed button as a string.
 */
package com.adobe.thermo.dialog;

import com.adobe.thermo.core.RemoteFunction;
import com.adobe.thermo.core.Synchronous;
import com.adobe.thermo.core.remoteobject.IRemoteObjectImplementation;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;

public class DialogCommands implements IRemoteObjectImplementation
{
	static public DialogCommands getInstance() { return _instance; 	}

	private static DialogCommands _instance = new DialogCommands();

	private DialogCommands()
	{
		
	}
	
	@Synchronous
	@RemoteFunction
	public String messageDialog(String message, String title, boolean cancelButton)
	{
		int dialogImageType = MessageDialog.NONE;
		String [] buttons = null;
		
		if (cancelButton)
		{
			buttons = new String[] {IDialogConstants.OK_LABEL, IDialogConstants.CANCEL_LABEL};
		}
		else
		{
			buttons = new String[] {IDialogConstants.OK_LABEL};
		}

		// No parent shell and no image are given, and OK (index 0) is the default button; with
		// cancelButton true, pressing Cancel makes open() return 1, so the result is "1".
		MessageDialog msgDialog = new MessageDialog(null, title, null, message, dialogImageType, buttons, MessageDialog.OK);

		int result = msgDialog.open();
		
		return Integer.toString(result);
	}
}
