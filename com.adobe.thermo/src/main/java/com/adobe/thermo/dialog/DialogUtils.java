/*
 * Runs work that reports through a FlexDialogProgressMonitor under a dialog opened by the Flex
 * dialog manager, which receives the title and message by name.
 */
package com.adobe.thermo.dialog;

import java.util.HashMap;
import java.util.Map;

import com.adobe.thermo.core.flashviews.FlexDialogProgressMonitor;
import com.adobe.thermo.interfaces.FlexDialogManagerInterface;
import com.adobe.thermo.utils.IRunnableWithMonitor;

public class DialogUtils
{
	private DialogUtils()
	{
	}

	/**
	 * Runs the work under the movies' progress dialog. With fixedMessage the dialog keeps showing
	 * the message; otherwise the task names the work reports replace it.
	 */
	public static void runWithFlexProgressDialog(String title, String message, final IRunnableWithMonitor runnable, boolean fixedMessage)
	{
		final FlexDialogProgressMonitor monitor = new FlexDialogProgressMonitor(fixedMessage ? message : null);
		Map<String, Object> data = new HashMap<String, Object>();
		data.put("title", title); //$NON-NLS-1$
		data.put("message", message); //$NON-NLS-1$
		FlexDialogManagerInterface.getInstance().doRunnable("ProgressDialog", data, new Runnable() //$NON-NLS-1$
		{
			public void run()
			{
				// The work is called with the monitor made above, not with one supplied by the
				// dialog manager.
				runnable.run(monitor);
			}
		});
	}
}
