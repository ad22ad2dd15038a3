// Stand-in for the host IDE's MXML model: where an application's default style sheet goes.
package com.adobe.flexbuilder.mxmlmodel.styles;

import org.eclipse.core.runtime.IPath;

public class CSSFileCreator
{
	/** The style sheet next to the application file, named after it (suffix before the extension): Main.mxml gives Main{suffix}.css. */
	public static IPath getDefaultCSSFilePath(IPath applicationFile, String suffix)
	{
		return applicationFile.removeFileExtension().removeLastSegments(1).append(applicationFile.removeFileExtension().lastSegment() + suffix + ".css");
	}
}
