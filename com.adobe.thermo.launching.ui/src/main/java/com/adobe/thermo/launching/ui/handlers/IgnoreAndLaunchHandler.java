package com.adobe.thermo.launching.ui.handlers;

import com.adobe.flexbuilder.util.logging.GlobalLog;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.debug.core.IStatusHandler;

/**
 * Accepts any status and never asks the user.
 */
public class IgnoreAndLaunchHandler implements IStatusHandler
{
	/**
		Tell the launcher to launch anyway.
		Log what happened.
	*/
    public java.lang.Object handleStatus(IStatus status, Object source) throws CoreException
    {
		// The log is the only record of the problem; the user never sees it.
		GlobalLog.log( "Ignoring irrelevant launch problem " +  status.getCode() + ": " +  status.getMessage()
					 + "\n" + source );
        return Boolean.TRUE; // proceed with the launch
    }
}
