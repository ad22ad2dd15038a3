package com.adobe.thermo.as.editor.ui.actions;

import com.adobe.flexide.as.core.lookup.ASDefinition;
import com.adobe.flexide.as.core.lookup.LookupManager;
import com.adobe.flexide.editorcore.editor.IFlexEditor;

import org.eclipse.jface.action.Action;
import org.eclipse.swt.widgets.Event;

public class GotoDefinitionAction extends Action
{
	/**
	 * The action contributor uses this id to register the global handler.
	 */
	public static final String ACTION_ID = "com.adobe.thermo.as.editor.gotodef";  //$NON-NLS-1$
	public static final String DEFINITION_ID = "com.adobe.thermo.as.editor.gotodef.id";  //$NON-NLS-1$

	private IFlexEditor fEditor;

	/**
	 * Creates a new goto definition action.
	 */
	public GotoDefinitionAction()
	{	
		setText("Goto Definition");
	}

	public void install(IFlexEditor editor)
	{
		fEditor = editor;
	}
	
	public void uninstall()
	{
		fEditor = null;
	}

	/**
	 * Looks up the definition at the editor's insertion point and opens it, if found.
	 */
	public void run() {
		// An editor must be installed first. After uninstall, fEditor is null.
		ASDefinition def = LookupManager.Instance().getDefinition(fEditor.getCurrentActiveDocument(), fEditor.getInsertionPointOffset());
		// With no definition at the insertion point, nothing is opened.
		if (def != null) {
			LookupManager.openDefinitionInEditor(def);
		}
	}
	
	public void runWithEvent(Event event) {
		// Menu and key-binding invocations take the same path.
		run();
	}
}
