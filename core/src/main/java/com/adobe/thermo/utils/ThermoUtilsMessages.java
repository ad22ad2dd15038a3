/*
 * Looks up strings in the resource bundle named after this class, which is loaded once when the
 * class initializes.
 */
package com.adobe.thermo.utils;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class ThermoUtilsMessages
{
	private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle(ThermoUtilsMessages.class.getName());

	private ThermoUtilsMessages()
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
}
