package com.adobe.thermo.library;

import com.adobe.flexide.exportimport.library.ComponentRenameOperation;
import com.adobe.thermo.core.workspace.WorkspaceManager;

import org.eclipse.core.resources.IFile;
import org.eclipse.swt.widgets.Display;

/**
 * Lifecycle wrapper for
 * {@link com.adobe.flexide.exportimport.library.ComponentRenameOperation}
 * <p>
 * Saves outstanding workspace changes before the rename runs.
 */
public class ThermoComponentRenameOperation extends ComponentRenameOperation
{

    // ===========================================================================================
    // Constructors
    // ===========================================================================================

    public ThermoComponentRenameOperation(IFile toRename, String newName)
    {
        super(toRename, newName);
    }

    /**
     * Save outside changes before continuing, on the UI thread.
     */
    protected void aboutToRun()
    {
        // syncExec waits until the save finishes on the UI thread, so the rename only starts after
        // outstanding changes are saved.
        Display.getDefault().syncExec(new Runnable() {

            @Override
            public void run()
            {
                WorkspaceManager.getInstance().saveForBuild();
            }
        });
    }
}
