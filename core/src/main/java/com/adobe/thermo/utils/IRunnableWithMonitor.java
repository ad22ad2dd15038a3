/*
 * Callback handed to the progress-dialog delegate of FileUIUtils.
 */
package com.adobe.thermo.utils;

import org.eclipse.core.runtime.IProgressMonitor;

/** Work run under a progress dialog, reporting to the monitor it is given. */
public interface IRunnableWithMonitor
{
	void run(IProgressMonitor monitor);
}
