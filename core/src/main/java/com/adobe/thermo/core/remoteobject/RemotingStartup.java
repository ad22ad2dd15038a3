/*
 * An IStartup hook with an empty earlyStartup; loading the class is its only effect.
 */
package com.adobe.thermo.core.remoteobject;

import org.eclipse.ui.IStartup;

/** Loaded once the workbench is up, so that the core plug-in starts and the movies' calls reach it. */
public class RemotingStartup implements IStartup
{
	public void earlyStartup()
	{
	}
}
