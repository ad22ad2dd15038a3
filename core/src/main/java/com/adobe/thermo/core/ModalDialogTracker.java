/*
 * Brackets a native message box with the tool-tip disabler's notifications; finally calls
 * dialogFinished even if open throws, so the two calls stay paired.
 */
package com.adobe.thermo.core;

import com.adobe.thermo.core.flashviews.ToolTipDisabler;

import org.eclipse.swt.widgets.MessageBox;

/** Native modal dialogs: the movies' tool tips are held off while one shows. */
public class ModalDialogTracker
{
	public static void dialogAboutToDisplay()
	{
		ToolTipDisabler.dialogAboutToDisplay();
	}

	public static void dialogFinished()
	{
		ToolTipDisabler.dialogFinished();
	}

	public static int open(MessageBox inBox)
	{
		dialogAboutToDisplay();
		try
		{
			return inBox.open();
		}
		finally
		{
			dialogFinished();
		}
	}
}
