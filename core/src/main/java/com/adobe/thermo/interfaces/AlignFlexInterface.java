/*
 * Holds one shared instance; its only method sends the checkmark flag as
 * "AlignFlexInterface.setAlignToArtboardCheckmark" through the inherited call.
 */
package com.adobe.thermo.interfaces;

/** Java's calls to the align panel's movie. */
public class AlignFlexInterface extends FlexInterface
{
	private static final AlignFlexInterface ourInstance = new AlignFlexInterface();

	public static AlignFlexInterface getInstance()
	{
		return ourInstance;
	}

	public void setAlignToArtboardCheckmark(boolean inChecked)
	{
		call("setAlignToArtboardCheckmark", inChecked);
	}
}
