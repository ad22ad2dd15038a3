/*
 * Routes go-to-definition to the active editor: each time the active editor changes, the global
 * handler for that action id is rebound to that editor's own action.
 */
package com.adobe.thermo.mxml.editor;

import com.adobe.flexide.editorcore.editor.FlexActionContributor;

import org.eclipse.ui.IActionBars;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.texteditor.ITextEditor;

@SuppressWarnings("restriction")
public class MXMLActionContributor extends FlexActionContributor {

	@Override
	public void setActiveEditor(IEditorPart activeEditor) {
		super.setActiveEditor(activeEditor);
		IActionBars bars = getActionBars();
		// Stays null when the new editor is not a text editor, and that null is what getAction
		// then receives.
		ITextEditor te = null;
		if ((activeEditor instanceof ITextEditor)) {
			te = (ITextEditor) activeEditor;
		}
		bars.setGlobalActionHandler("com.adobe.thermo.as.editor.gotodef",getAction(te,"com.adobe.thermo.as.editor.gotodef"));
	}
}
