/*
 * Looks up keys in the resource bundle named after this class. A missing key returns the key
 * between '!' marks, e.g. "!title!".
 */
package com.adobe.thermo.core.desdev;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class ThermoDesDevMessages
{
	private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle(ThermoDesDevMessages.class.getName());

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
