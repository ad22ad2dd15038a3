/*
 * Holds one shared instance whose only method asks the welcome movie to update its recent
 * projects, with no arguments.
 */
package com.adobe.thermo.interfaces;

/** Java's calls to the welcome panel's movie. */
public class WelcomePanelFlexInterface extends FlexInterface
{
	private static final WelcomePanelFlexInterface ourInstance = new WelcomePanelFlexInterface();

	public static WelcomePanelFlexInterface getInstance()
	{
		return ourInstance;
	}

	public void updateRecentProjects()
	{
		call("updateRecentProjects");
	}
}
