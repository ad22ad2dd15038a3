/*
 * Looks up localized strings of the artwork import in the resource bundle named after this class
 * and fills placeholders with MessageFormat. If the bundle itself is missing, getBundle fails
 * during class initialization, so the first use of the class throws.
 */
package com.adobe.thermo.importnativeartwork.ui;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class ImportArtworkMessages
{
	private static final String BUNDLE_NAME = ImportArtworkMessages.class.getName();
	private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle(BUNDLE_NAME);

	private ImportArtworkMessages()
	{
	}

	/**
	 * An unknown key gives the key between '!' marks, which callers test for.
	 */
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
		// MessageFormat replaces {0}, {1}, ... with args, so "{0} of {1}" with 3 and 5 gives "3 of
		// 5". A single quote in the pattern starts quoted text, so a literal apostrophe must be
		// written twice.
		return MessageFormat.format(getString(key), args);
	}
}
