/*
 * Base for menu actions that run a library operation under a progress dialog and then report its
 * error. runOperation clears the test-visible error, runs the operation in a ProgressMonitorDialog
 * that cannot be cancelled, and logs any exception it throws. It then reads the operation's own
 * error, stores it for tests and shows it in an error box unless dialogs are suppressed.
 * Subclasses supply the command name and execute; the action is always enabled and ignores
 * selection and window changes.
 */
package com.adobe.thermo.library;

import com.adobe.flexbuilder.util.logging.GlobalLog;
import com.adobe.flexide.exportimport.library.AbstractLibraryOperation;
import com.adobe.thermo.core.ModalDialogTracker;
import com.adobe.thermo.core.workspace.WorkspaceManager;
import com.adobe.thermo.menus.UpdatableMenuItem;

import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;

abstract class AbstractLibraryAction extends UpdatableMenuItem
{
    /**
     * Static, so all subclasses share it; it holds the error from the most recent runOperation, or
     * null when that run reported none.
     */
    public static String lastError_forTesting = null;
    
    protected void runOperation(AbstractLibraryOperation op, boolean fork)
    {
        // Cleared first so an error from an earlier run never carries over into this one.
        lastError_forTesting = null;
        Shell shell = WorkspaceManager.getActiveWorkbenchWindow().getShell();
        
        try
        {
            new ProgressMonitorDialog(shell).run(fork, false, op);
        }
        catch (Exception e)
        {
            GlobalLog.log("Error occured during component collection operation", e);
        }
        
        // Read even when the dialog threw, so an error the operation recorded before failing is
        // still reported.
        String error = op.getError();
        
        lastError_forTesting = error;
        
        if (error != null && !WorkspaceManager.getInstance().getSuppressDialogs())
        {
            MessageBox messageBox = new MessageBox(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(),  SWT.ICON_ERROR | SWT.OK);
            messageBox.setMessage(error);
            
            ModalDialogTracker.open(messageBox);
        }
    }
    
    @Override
    public boolean computeEnabled()
    {
        return true;
    }
    
    @Override
    public abstract String getCommandName();
    
    @Override
    public abstract void execute();
    
    public boolean wantsUpdateOnSelectionChange()
    {
        return false;
    }

    public boolean wantsUpdateOnWindowChange()
    {
        return false;
    }
}
