// Stand-in for the host IDE's library export/import: an operation on a component library, run with
// progress, that tells its error afterwards.
package com.adobe.flexide.exportimport.library;

import org.eclipse.jface.operation.IRunnableWithProgress;

public abstract class AbstractLibraryOperation implements IRunnableWithProgress
{
	/** The message of the step that failed, or null. */
	protected String _error;

	public String getError()
	{
		return _error;
	}
}
