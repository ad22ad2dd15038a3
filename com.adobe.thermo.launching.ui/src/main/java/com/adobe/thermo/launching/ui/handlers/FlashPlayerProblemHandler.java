/*
 * Handles a Flash Player installation problem. It logs the status code, message and source, then
 * shows a Yes/No warning dialog on the active workbench window's shell. The user's choice is
 * turned into a Boolean result.
 */
package com.adobe.thermo.launching.ui.handlers;

import com.adobe.flexbuilder.util.logging.GlobalLog;
import com.adobe.thermo.launching.ui.LaunchingMessages;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.debug.core.IStatusHandler;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.ui.PlatformUI;

public class FlashPlayerProblemHandler implements IStatusHandler {
	public FlashPlayerProblemHandler() {
		super();
	}

	/* Logs the problem and asks the user whether to launch anyway. */
	public Object handleStatus(IStatus status, Object source) throws CoreException {
		GlobalLog.log( "Player installation problem " +  status.getCode() + ": " +  status.getMessage()
					 + "\n" + source );
    	
    	MessageDialog dialog= new MessageDialog(
    		PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(),
    		LaunchingMessages.getString( "Launching.dlgLaunchWarning" ), null,
    		LaunchingMessages.getString("Launching.msgWrongFlashPlayer"), MessageDialog.WARNING,
    		new String[] { IDialogConstants.YES_LABEL, IDialogConstants.NO_LABEL }, 0 );
		int result= dialog.open();

		// Only Yes (return code 0) gives TRUE. No (code 1), or any other code such as closing the
		// dialog without pressing a button, gives FALSE.
		return (result == 0) ? Boolean.TRUE : Boolean.FALSE;
	}
}
