/*
 * Reads labels from the bundle named after this class. A missing key returns "!key!" instead of
 * throwing, so an action whose command has no entry is labeled with its id between '!' marks.
 */
package com.adobe.thermo.application.actions;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Labels of the main menus and their actions; the label of a command's action is keyed by the
 * command id.
 */
public class Messages
{
	private static final String BUNDLE_NAME = Messages.class.getName();
	private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle(BUNDLE_NAME);

	private Messages()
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
