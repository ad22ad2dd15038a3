/*
 * Reads three boolean switches from the com.adobe.thermo.core preferences, each with a fixed
 * default; OpenFXP uses allowAllFXP to skip the version check.
 */
package com.adobe.thermo.core.fxp;

import org.eclipse.core.runtime.Platform;

/**
 * Which project files may be opened, from the preferences of com.adobe.thermo.core (settable in
 * plugin_customization.ini).
 */
public class FXPOptions
{
	private static boolean option(String key, boolean defaultValue)
	{
		// A null context list uses the service's default lookup order, so a value set in the
		// product's customization file overrides the default passed here.
		return Platform.getPreferencesService().getBoolean("com.adobe.thermo.core", key, defaultValue, null);
	}

	/** Opens and imports any project file as it is, with no version check or upgrade. */
	public static boolean allowAllFXP()
	{
		return option("fxp.allowAll", false);
	}

	/** Upgrades the files that version 1.0 of this program wrote. */
	public static boolean allow10FXP()
	{
		// On unless turned off, unlike the other two switches.
		return option("fxp.allow10", true);
	}

	/** Upgrades files from any other tool, not only from the code IDE. */
	public static boolean upgradeForeignFXP()
	{
		return option("fxp.upgradeForeign", false);
	}
}
