/*
 * Localized strings of the core plug-in come from the bundle named after this class, as single
 * messages, formatted messages or comma-separated lists.
 */
package com.adobe.thermo;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class ThermoMessages
{
	private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle(ThermoMessages.class.getName());

	private ThermoMessages()
	{
	}

	/** A missing key yields "!key!" rather than throwing. */
	public static String getString(String key)
	{
		try
		{
			return RESOURCE_BUNDLE.getString(key);
		}
		catch (MissingResourceException e)
		{
			return '!' + key + '!';
		}
	}

	/** The message with {0}, {1}, ... replaced by the arguments. */
	public static String format(String key, Object... args)
	{
		return MessageFormat.format(getString(key), args);
	}

	/** A message holding a list, its items separated by commas. */
	public static String[] getStringArray(String key)
	{
		// Spaces around each comma are removed, so "a , b,c" gives {"a", "b", "c"}. A missing key
		// gives the one-element array {"!key!"}.
		return getString(key).split("\\s*,\\s*");
	}
}
