/*
 * Looks up the user-facing texts of this package in its resource bundle, returning a visible
 * marker instead of failing when a key is missing.
 */
package com.adobe.thermo.core.fxp;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

class FXPMessages
{
	private static final ResourceBundle BUNDLE = ResourceBundle.getBundle("com.adobe.thermo.core.fxp.FXPMessages");

	static String getString(String key)
	{
		try
		{
			return BUNDLE.getString(key);
		}
		catch (MissingResourceException e)
		{
			// A missing key shows as !key!, e.g. !FXPCommands.saveTitle!, instead of throwing into
			// the dialog code.
			return "!" + key + "!";
		}
	}

	static String format(String key, Object... args)
	{
		// MessageFormat fills {0}-style placeholders, and single quotes in a bundle text act as
		// escapes.
		return MessageFormat.format(getString(key), args);
	}
}
