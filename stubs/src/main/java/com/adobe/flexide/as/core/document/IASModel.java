// Stand-in for the host IDE's ActionScript document model of a source file (.as or .mxml).
package com.adobe.flexide.as.core.document;

import org.eclipse.core.resources.IFile;

public interface IASModel
{
	IFile getFile();
}
