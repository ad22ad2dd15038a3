/*
 * Whenever the active editor changes, and after the superclass has switched, the editor's
 * goto-definition action is registered as the global handler under the same ID.
 */
package com.adobe.thermo.as.editor;

import com.adobe.flexide.editorcore.editor.FlexActionContributor;

import org.eclipse.ui.IActionBars;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.texteditor.ITextEditor;

/**
 * ActionScript ActionContributor. Hooks the editor's goto definition action up as a global action handler.
 */
public class ASActionContributor extends FlexActionContributor 
{

	@Override
	public void setActiveEditor(IEditorPart part) 
	{
        super.setActiveEditor(part);

        IActionBars bars = getActionBars();
        ITextEditor textEditor = null;
        
        if(part instanceof ITextEditor)
        	textEditor = (ITextEditor)part;
        
        // A part that is not a text editor leaves textEditor null, so the action is looked up with
        // a null editor.
        bars.setGlobalActionHandler("com.adobe.thermo.as.editor.gotodef", getAction(textEditor, "com.adobe.thermo.as.editor.gotodef"));
	}

}
