/*
 * Holds the launching plug-in's identifier and writes a CoreException's status to the platform log
 * of this bundle.
 */
package com.adobe.thermo.launching.ui;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.Platform;
import org.eclipse.ui.plugin.AbstractUIPlugin;

/**
 * The activator of the launching plug-in.
 */
public class Activator extends AbstractUIPlugin
{
	public static final String PLUGIN_ID = "com.adobe.thermo.launching.ui";

	public static void log(CoreException e)
	{
		// The exception's own status is logged unchanged, so its severity and message are whatever
		// the thrower set.
		Platform.getLog(Activator.class).log(e.getStatus());
	}
}
