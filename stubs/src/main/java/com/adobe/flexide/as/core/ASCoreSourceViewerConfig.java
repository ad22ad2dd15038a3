// Stand-in for the host IDE's ActionScript source viewer configuration (see FlexSourceViewerConfiguration).
package com.adobe.flexide.as.core;

import com.adobe.flexide.editorcore.color.GraphicsManager;
import com.adobe.flexide.editorcore.editor.FlexSourceViewerConfiguration;

public class ASCoreSourceViewerConfig extends FlexSourceViewerConfiguration
{
	public ASCoreSourceViewerConfig(GraphicsManager graphicsManager)
	{
		super(graphicsManager);
	}
}
