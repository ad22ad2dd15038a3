// Stand-in for the host IDE's editor plug-in: the workbench it runs in.
package com.adobe.flexide.editorcore;

import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.PlatformUI;

public class EditorCore
{
	private static final EditorCore DEFAULT = new EditorCore();

	public static EditorCore getDefault()
	{
		return DEFAULT;
	}

	public IWorkbench getWorkbench()
	{
		return PlatformUI.getWorkbench();
	}
}
