/*
 * Resolves the FXG import's strings from the resource bundle named after this class, marking an
 * unknown key instead of failing. It fills numbered placeholders through MessageFormat.
 */
package com.adobe.thermo.fxg;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class FXGMessages
{
	/**
	 * Loaded once at class initialization; a missing bundle makes getBundle throw there.
	 */
	private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle(FXGMessages.class.getName());

	private FXGMessages()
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
}
