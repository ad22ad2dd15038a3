/*
 * ActionScript editor whose editing is switched on or off for all open instances through one
 * shared static flag, and which installs a goto-definition action. When the flag is off, the three
 * editability queries report the editor as not editable and read-only; when it is on, they defer
 * to the superclass. The action is bound to the editor in createActions and unbound in dispose.
 */
package com.adobe.thermo.as.editor;

import com.adobe.flexide.as.core.ASCoreEditor;
import com.adobe.flexide.as.core.ASCoreSourceViewerConfig;
import com.adobe.flexide.editorcore.editor.FlexSourceViewerConfiguration;
import com.adobe.thermo.as.editor.ui.actions.GotoDefinitionAction;

import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IEditorReference;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;

/**
 * Our own ActionScript editor
 * 
 */
public class ASEditor extends ASCoreEditor {
	private GotoDefinitionAction fGotoDefAction;
	/**
	 * True at class load only if the THERMO_EDIT_CODE property exists, whatever its value.
	 */
	private static boolean editorsEditable = System.getProperty("THERMO_EDIT_CODE") != null;
	public static void enableCodeEditing(boolean enabled) {
		// Returns early on no change, so open editors are refreshed only on a real switch.
		if (editorsEditable == enabled) {
			return;
		}
		editorsEditable = enabled;
		IWorkbenchWindow win = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
		for (IWorkbenchPage page : win.getPages()) {
			for (IEditorReference editorRef : page.getEditorReferences()) {
				// Passing false does not restore editors that were never instantiated; they give
				// null and are skipped.
				IEditorPart editor = editorRef.getEditor(false);
				if (editor instanceof ASEditor) {
					ASEditor asEditor = ((ASEditor)editor);
					asEditor.refreshSourceViewer();
					asEditor.getSourceViewer().setEditable(editorsEditable);
				}
			}
		}
	}

	protected FlexSourceViewerConfiguration createSourceViewerConfig() {
		return new ASCoreSourceViewerConfig(getGraphicsManager());
	}

	@Override
	protected void createActions() {
		super.createActions();
		
		fGotoDefAction = new GotoDefinitionAction();
		fGotoDefAction.install(this);
		fGotoDefAction.setActionDefinitionId(GotoDefinitionAction.DEFINITION_ID);
		setAction(GotoDefinitionAction.ACTION_ID, fGotoDefAction);
	}
	
	@Override
	public void dispose() {
		super.dispose();
		fGotoDefAction.uninstall();
	}
	
	@Override
	public boolean isEditable() {
		if (editorsEditable) {
			return super.isEditable();
		}
		return false;
	}
	
	@Override
	public boolean isEditorInputModifiable() {
		if (editorsEditable) {
			return super.isEditorInputModifiable();
		}
		// With editing off, isEditable() is false, so this also returns false.
		return isEditable();
	}
	
	@Override
	public boolean isEditorInputReadOnly() {
		if (editorsEditable) {
			return super.isEditorInputReadOnly();
		}
		return isEditable() ? false : true;
	}
}
