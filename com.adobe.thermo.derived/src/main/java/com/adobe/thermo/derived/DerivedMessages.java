/*
 * Looks up localized strings in a resource bundle named after this class, loaded once. A missing
 * key returns the key wrapped in exclamation marks, such as "!Actions.resetPerspective!", instead
 * of throwing.
 */
package com.adobe.thermo.derived;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class DerivedMessages
{
	private static final String BUNDLE_NAME = DerivedMessages.class.getName();
	private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle(BUNDLE_NAME);

	private DerivedMessages()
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
}
