// Stand-in for the host IDE's editor utilities: the code editor that is active in the workbench.
package com.adobe.flexide.editorcore;

import com.adobe.flexide.editorcore.editor.FlexEditor;

import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;

public class EditorUtility
{
	/** The active editor when it is a code editor, or null. */
	public static FlexEditor getActiveEditor()
	{
		IWorkbenchWindow w = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
		IEditorPart e = w == null || w.getActivePage() == null ? null : w.getActivePage().getActiveEditor();
		return e instanceof FlexEditor ? (FlexEditor)e : null;
	}
}
