// Stand-in for the host IDE's MXML source viewer configuration (see FlexSourceViewerConfiguration).
package com.adobe.flexide.mxml.core.editor;

import com.adobe.flexide.editorcore.color.GraphicsManager;
import com.adobe.flexide.editorcore.editor.FlexSourceViewerConfiguration;

public class MXMLCoreSourceViewerConfig extends FlexSourceViewerConfiguration
{
	public MXMLCoreSourceViewerConfig(GraphicsManager graphicsManager)
	{
		super(graphicsManager);
	}
}
