/*
 * Holds one shared instance that sends two notifications through the inherited call: that the
 * design stack changed, and which frame is now selected.
 */
package com.adobe.thermo.interfaces;

/** Java's calls to the design stack bar's movie. */
public class DesignStackModelInterface extends FlexInterface
{
	private static final DesignStackModelInterface ourInstance = new DesignStackModelInterface();

	public static DesignStackModelInterface getInstance()
	{
		return ourInstance;
	}

	public void designStackChanged()
	{
		call("designStackChanged");
	}

	public void selectionChanged(int inFrame)
	{
		call("selectionChanged", inFrame);
	}
}
