/*
 * Reads and writes the chosen UI locale and the Chinese GB flag. readConfig loads config.ini from
 * the configuration area into Properties, which stay empty when the area, its URL or the file is
 * missing or unreadable. setLocale changes only osgi.nl in those properties and writes them all
 * back, so the file's other settings survive.
 */
package com.adobe.thermo.preferences;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

import org.eclipse.core.runtime.Platform;
import org.eclipse.ui.PlatformUI;

/**
 * The user interface language. The chosen locale is written as osgi.nl into the configuration
 * area's config.ini, which the framework reads at its next start; until then the current locale is
 * the chosen one, or the running one when none was chosen. The Chinese GB (GB18030) mode is a
 * preference.
 */
public class LocaleSettingsManager
{
	private static final String NL = "osgi.nl";
	private static final String GB_MODE = "thermo.pref.locale.chineseGB";

	public static String getCurrentLocale()
	{
		String chosen = readConfig().getProperty(NL);
		return chosen != null ? chosen : Platform.getNL();
	}

	public static void setLocale(String locale)
	{
		Properties config = readConfig();
		config.setProperty(NL, locale);
		File file = configFile();
		// With no configuration location the locale is not saved, and no error is reported.
		if (file == null)
			return;
		try (OutputStream out = new FileOutputStream(file))
		{
			config.store(out, null);
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}

	public static boolean isChineseGBMode()
	{
		// ThermoPrefs registers no default for this key, so it reads false until set.
		return ThermoPrefs.getPreferences().getBoolean(GB_MODE);
	}

	public static void setChineseGBMode(boolean on)
	{
		ThermoPrefs.getPreferences().setValue(GB_MODE, on);
	}

	/** Restarts the program so that a new locale takes effect. */
	public static void restartToApplyChanges()
	{
		PlatformUI.getWorkbench().restart();
	}

	/** A go-URL for the current language: the base for English, base_xx for language xx. */
	public static String localizeURL(String url)
	{
		// Only the language before the first underscore counts. For "fr_FR" the url gets "_fr"
		// appended, while "en_US" and an empty locale leave it unchanged.
		String language = getCurrentLocale().split("_")[0];
		return language.isEmpty() || language.equals("en") ? url : url + "_" + language;
	}

	private static File configFile()
	{
		if (Platform.getConfigurationLocation() == null || Platform.getConfigurationLocation().getURL() == null)
			return null;
		// The URL's file part is used as a directory path, so the configuration area must be a
		// local file location.
		return new File(Platform.getConfigurationLocation().getURL().getFile(), "config.ini");
	}

	private static Properties readConfig()
	{
		Properties config = new Properties();
		File file = configFile();
		if (file != null && file.isFile())
		{
			try (InputStream in = new FileInputStream(file))
			{
				config.load(in);
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		return config;
	}
}
