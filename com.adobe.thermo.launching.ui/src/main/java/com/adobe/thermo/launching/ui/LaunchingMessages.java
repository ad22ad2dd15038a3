/*
 * Localized strings of the launching UI come from the bundle named after this class. A missing key
 * yields "!key!", and format fills {0}, {1}, ... through MessageFormat.
 */
package com.adobe.thermo.launching.ui;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class LaunchingMessages
{
	private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle(LaunchingMessages.class.getName());

	private LaunchingMessages()
	{
	}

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

	public static String format(String key, Object... args)
	{
		return MessageFormat.format(getString(key), args);
	}
}
