package com.adobe.thermo.fxpupdate;

import org.eclipse.core.runtime.Plugin;

/**
 * The activator of the project-file upgrade plug-in.
 */
public class Activator extends Plugin
{
	private static Activator plugin;

	public Activator()
	{
		plugin = this;
	}

	public static Plugin getDefault()
	{
		return plugin;
	}
}
