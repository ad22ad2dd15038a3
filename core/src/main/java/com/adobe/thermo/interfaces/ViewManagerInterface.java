/*
 * Holds one shared instance forwarding two view placement commands: detaching the view with a
 * given int id, and turning the HUD's floating layout on or off.
 */
package com.adobe.thermo.interfaces;

/** Java's calls to the movies about where their views are. */
public class ViewManagerInterface extends FlexInterface
{
	private static final ViewManagerInterface ourInstance = new ViewManagerInterface();

	public static ViewManagerInterface getInstance()
	{
		return ourInstance;
	}

	public void detachViewFromWindow(int inViewId)
	{
		call("detachViewFromWindow", inViewId);
	}

	public void setHUDFloatingLayout(boolean inFloating)
	{
		call("setHUDFloatingLayout", inFloating);
	}
}
