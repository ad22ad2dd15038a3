/*
 * Looks up the art board's user-visible strings in the resource bundle named after this class. An
 * unknown key yields a marker string, a message can be filled with one argument, and the whole
 * bundle can be copied into a map.
 */
package com.adobe.thermo.artboard;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class ArtBoardMessages
{
	/**
	 * Loaded once, when the class initializes; if the bundle can't be found, getBundle throws and
	 * the class fails to initialize.
	 */
	private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle(ArtBoardMessages.class.getName());

	private ArtBoardMessages()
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

	/** The message with {0} replaced by the argument. */
	public static String format(String key, Object arg)
	{
		return MessageFormat.format(getString(key), arg);
	}

	/** Every string of this bundle by its key, for the design view player to show. */
	public static Map<String, String> getPlayerStringMap()
	{
		// A new map on every call, so callers may change it freely; keySet also includes keys from
		// the bundle's parents.
		Map<String, String> strings = new HashMap<String, String>();
		for (String key : RESOURCE_BUNDLE.keySet())
			strings.put(key, RESOURCE_BUNDLE.getString(key));
		return strings;
	}
}
