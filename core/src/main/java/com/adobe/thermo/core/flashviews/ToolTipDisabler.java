/*
 * Static entry points for code showing native dialogs; each dialogAboutToDisplay must be paired
 * with one dialogFinished, or the tool tips stay off.
 */
package com.adobe.thermo.core.flashviews;

/** The movies' tool tips are held off from dialogAboutToDisplay until the matching dialogFinished. */
public class ToolTipDisabler
{
	public static void dialogAboutToDisplay()
	{
		FlexToolTipTracker.getInstance().disable(true);
	}

	public static void dialogFinished()
	{
		FlexToolTipTracker.getInstance().disable(false);
	}
}
