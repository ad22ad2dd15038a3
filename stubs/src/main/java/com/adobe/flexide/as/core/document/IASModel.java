// Stand-in for the host IDE's ActionScript document model of a source file (.as or .mxml).
package com.adobe.flexide.as.core.document;

import org.eclipse.core.resources.IFile;

public interface IASModel
{
	IFile getFile();

	/** Releases the model; a model read from the file's text holds nothing further. */
	default void close()
	{
	}
}
