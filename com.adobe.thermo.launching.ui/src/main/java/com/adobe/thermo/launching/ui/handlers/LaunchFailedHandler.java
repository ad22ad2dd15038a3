/*
 * Reports a failed launch. It logs the source, then shows an error dialog with a single OK button.
 * The dialog's message is the localized failure text, a blank line, and the source's string form.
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

public class LaunchFailedHandler implements IStatusHandler
{
    /**
     * Uses the same fallback as AbstractStatusHandler's newline, since this class implements
     * IStatusHandler directly.
     */
    private static final String CR = System.getProperty("line.separator", "\n");

    public java.lang.Object handleStatus(IStatus status, Object source) throws CoreException
    {
    	GlobalLog.log( "Launch failure: " +  source );
		MessageDialog dialog = new MessageDialog(
            PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(),
			LaunchingMessages.getString( "Launching.dlgLaunchError" ), null,
			LaunchingMessages.getString( "Launching.msgLaunchFailed") + CR + CR + source, MessageDialog.ERROR,
			new String[] { IDialogConstants.OK_LABEL }, 0 );

		dialog.open();
		// Null is returned whatever the user does, because the dialog only offers OK.
		return null; // no real status
    }
}
