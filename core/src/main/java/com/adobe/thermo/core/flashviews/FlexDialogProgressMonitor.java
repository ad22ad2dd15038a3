package com.adobe.thermo.core.flashviews;

import org.eclipse.core.runtime.NullProgressMonitor;

/** SHIM: compile-only stand-in (remote writes it): an IProgressMonitor shown in the progress dialog. */
public class FlexDialogProgressMonitor extends NullProgressMonitor
{
	public FlexDialogProgressMonitor(String message)
	{
	}
}
