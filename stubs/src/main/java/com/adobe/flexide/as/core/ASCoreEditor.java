// Stand-in for the host IDE's ActionScript editor: a plain text editor (FlexEditor) keyed in the
// ActionScript editor scope.
package com.adobe.flexide.as.core;

import com.adobe.flexide.editorcore.editor.FlexEditor;
import com.adobe.flexide.editorcore.editor.FlexSourceViewerConfiguration;

public class ASCoreEditor extends FlexEditor
{
	protected FlexSourceViewerConfiguration createSourceViewerConfig()
	{
		return new ASCoreSourceViewerConfig(getGraphicsManager());
	}

	@Override
	protected String getEditorContext()
	{
		return "com.adobe.flexide.as.core.flexEditorScope.actionscript"; //$NON-NLS-1$
	}
}
