/*
 * Holds one shared instance whose only method sends
 * "SkinnableComponentManagerProxy.notifyCSCListChanged" with no arguments, ignoring any reply.
 */
package com.adobe.thermo.interfaces;

/** Java's calls to the movies about custom skinnable components. */
public class SkinnableComponentManagerProxy extends FlexInterface
{
	private static final SkinnableComponentManagerProxy ourInstance = new SkinnableComponentManagerProxy();

	public static SkinnableComponentManagerProxy getInstance()
	{
		return ourInstance;
	}

	public void notifyCSCListChanged()
	{
		call("notifyCSCListChanged");
	}
}
