/*
 * Holds one shared instance forwarding HUD commands through the inherited call;
 * isResetSizeAvailable uses ask, so a null or non-Boolean reply reads as false.
 */
package com.adobe.thermo.interfaces;

/** Java's calls to the HUD's movie. */
public class HUDFlexInterface extends FlexInterface
{
	private static final HUDFlexInterface ourInstance = new HUDFlexInterface();

	public static HUDFlexInterface getInstance()
	{
		return ourInstance;
	}

	public void ensurePIShowingSelection()
	{
		call("ensurePIShowingSelection");
	}

	public boolean isResetSizeAvailable()
	{
		return ask("isResetSizeAvailable");
	}

	public void updateHUDSizeWarning()
	{
		call("updateHUDSizeWarning");
	}

	public void updatePIValues()
	{
		call("updatePIValues");
	}
}
