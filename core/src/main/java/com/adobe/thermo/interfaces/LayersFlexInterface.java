/*
 * Holds one shared instance whose only method sends "LayersFlexInterface.modelNotChanged" to the
 * layers movie with no arguments.
 */
package com.adobe.thermo.interfaces;

/** Java's calls to the layers panel's movie. */
public class LayersFlexInterface extends FlexInterface
{
	private static final LayersFlexInterface ourInstance = new LayersFlexInterface();

	public static LayersFlexInterface getInstance()
	{
		return ourInstance;
	}

	public void modelNotChanged()
	{
		call("modelNotChanged");
	}
}
