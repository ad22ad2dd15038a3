/*
 * Lets the user pick several image or SWF files and imports each one as an asset inside a single
 * undo transaction. Tooltips are suppressed while the multi-select dialog is open. The imports are
 * bracketed by the import manager's PreImport and PostImport calls, and the chosen folder is
 * remembered for the next asset dialog.
 */
package com.adobe.thermo.library;

import com.adobe.thermo.ThermoMessages;
import com.adobe.thermo.core.flashviews.ToolTipDisabler;
import com.adobe.thermo.importnativeartwork.importer.ImportManager;
import com.adobe.thermo.undo.ThermoUndoSystem;
import com.adobe.thermo.utils.FileUIUtils;

import java.io.File;

import org.eclipse.jface.action.Action;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.ui.PlatformUI;

public class ImportImagesAction extends Action {

    /**
     * This is one filter entry whose patterns are separated by semicolons, so all listed
     * extensions show together under the single FILE_UI_TYPE name.
     */
    private static final String FILE_TYPES[] = { "*.gif;*.swf;*.jpg;*.jpeg;*.jpe;*.png" }; //$NON-NLS-1$
    private static final String FILE_UI_TYPE = ThermoMessages.getString("Library.filetypeImages"); //$NON-NLS-1$

    public ImportImagesAction() {
    }

    @Override
    public void run() {
        // Open dialog allowing several files to be selected
        int dialogStyle = SWT.OPEN | SWT.MULTI;
        FileDialog dialog = new FileDialog(PlatformUI.getWorkbench()
                .getActiveWorkbenchWindow().getShell(), dialogStyle);
        
        dialog.setFileName(new String());
        dialog.setFilterExtensions(FILE_TYPES);
        dialog.setFilterNames(new String[] { FILE_UI_TYPE });
        dialog.setFilterPath(FileUIUtils
                .getCwdForType(FileUIUtils.CwdType.ASSET));

        ToolTipDisabler.dialogAboutToDisplay();
        
        try {
            // A null result means the dialog was cancelled, and the finally block still re-enables
            // tooltips.
            if (dialog.open() == null) {
                return;
            }
        } finally {
        	ToolTipDisabler.dialogFinished();
        }

        String[] files = dialog.getFileNames();

        ThermoUndoSystem.getInstance().beginUndoTransaction("Multiple Image Import"); //$NON-NLS-1$
        try {
            ImportManager importManager = new ImportManager();
            importManager.PreImport();
            
            for (String name : files) {
                name = name.trim();
                if (name.length() > 0) {                        
                	// getFileNames returns bare names, so each name is joined to the dialog's
                	// folder to form a full path. Blank names are skipped.
                	importManager.importAsset(new File(dialog.getFilterPath() + File.separator + name), null, false);
                }
                FileUIUtils.setCwdForType(FileUIUtils.CwdType.ASSET,
                        dialog.getFilterPath());
            }

            importManager.PostImport();
        }
        finally {
            // Ending the transaction in finally closes it even if an import throws, though
            // PostImport is then skipped.
            ThermoUndoSystem.getInstance().endUndoTransaction();        
        }
    }

}
