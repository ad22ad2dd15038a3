/*
 * Imports an FXPL library package, chosen in a file dialog, into the first source container of the
 * current ActionScript project. A single lazily created instance serves as the command handler.
 * execute shows the dialog with tooltips suppressed and hands the result to doImport. It saves the
 * folder only when a file was chosen, and it shows the library panel even after a cancel.
 */
package com.adobe.thermo.library;

import com.adobe.flexbuilder.project.actionscript.IActionScriptProject;
import com.adobe.thermo.ThermoMessages;
import com.adobe.thermo.chrome.ThermoPanelChrome;
import com.adobe.thermo.core.flashviews.ToolTipDisabler;
import com.adobe.thermo.core.workspace.WorkspaceManager;
import com.adobe.thermo.models.UIModel;
import com.adobe.thermo.utils.FileUIUtils;

import org.eclipse.core.resources.IContainer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Shell;

public class ImportLibraryAction extends AbstractLibraryAction
{
	private static ImportLibraryAction _instance;
	
	private ImportLibraryAction() {

	}
	
	public static ImportLibraryAction getInstance() {
		if (_instance == null) {
			_instance = new ImportLibraryAction();
		}
		return _instance;
	}
	
	@Override
	public void execute() {
		Shell shell = WorkspaceManager.getActiveWorkbenchWindow().getShell();
		
		FileDialog dialog = new FileDialog(shell, SWT.OPEN);
		dialog.setText(ThermoMessages.getString("Library.ImportLibraryName"));
		dialog.setFilterExtensions(new String[] { "*.fxpl" }); //$NON-NLS-1$
		dialog.setFilterNames(new String[] { "FXPL" }); //$NON-NLS-1$
		dialog.setFilterPath(FileUIUtils.getCwdForType(FileUIUtils.CwdType.FILE));

		com.adobe.thermo.core.flashviews.ToolTipDisabler.dialogAboutToDisplay();
		try {
			String selectedFile = dialog.open();
			// doImport is called even on cancel, because it ignores a null path itself.
			doImport(selectedFile);
			if (selectedFile != null)
			{
				FileUIUtils.setCwdForType(FileUIUtils.CwdType.FILE, dialog.getFilterPath());
			}
			ThermoPanelChrome.showPanel("com.adobe.thermo.library.Library"); //$NON-NLS-1$
		}
		finally {
			com.adobe.thermo.core.flashviews.ToolTipDisabler.dialogFinished();
		}
	}
	
	/**
	 * This method can be called with a path directly, skipping the dialog; a null path does
	 * nothing.
	 */
	public void doImport(String selectedFile)
	{
		if (selectedFile != null)
		{
			IActionScriptProject curProject = UIModel.getInstance().getCurrentActionScriptProject();
			// Only the first source container is used as the import target.
			IContainer mainSrc = curProject.getSourceContainers()[0];
			ThermoImportLibraryOperation op = new ThermoImportLibraryOperation(selectedFile, mainSrc);
			runOperation(op, false);
		}
	}

	@Override
	public String getCommandName() {
		return "com.adobe.thermo.ImportLibraryPackage"; //$NON-NLS-1$
	}
	
	/**
	 * for testing
	 * @return the last error recorded by library actions
	 */
	public String getLastError_forTesting()
	{
		// Returns the error field kept by the inherited library action code.
		return lastError_forTesting;
	}

}
