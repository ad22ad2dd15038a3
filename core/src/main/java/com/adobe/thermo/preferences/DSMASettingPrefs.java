/*
 * Remembers, for each warning, whether the user chose not to see it again, in the shared
 * ThermoPrefs store. Callers pass the full preference name as the key, and only keys beginning
 * with PREFIX are found by the reset and by the check. Both of those list the keys actually stored
 * in the instance-scope node, not defaults.
 */
package com.adobe.thermo.preferences;

import java.util.Arrays;

import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.jface.preference.IPreferenceStore;
import org.osgi.service.prefs.BackingStoreException;

/**
 * The "don't show me again" choices of warning dialogs, kept as booleans under keys
 * thermo.pref.dsma.* in ThermoPrefs; unset means the warning is shown.
 */
public class DSMASettingPrefs
{
	private static final String PREFIX = "thermo.pref.dsma.";
	private static final DSMASettingPrefs instance = new DSMASettingPrefs();

	public static DSMASettingPrefs getInstance()
	{
		return instance;
	}

	private DSMASettingPrefs()
	{
	}

	public boolean getDsmaSettingForKey(String key)
	{
		// An unset key reads false, so its warning shows.
		return ThermoPrefs.getPreferences().getBoolean(key);
	}

	public void setDsmaSettingForKey(String key, boolean dontShowAgain)
	{
		ThermoPrefs.getPreferences().setValue(key, dontShowAgain);
	}

	/** Shows every warning again. */
	public void resetAllDsmaPrefsToDefault()
	{
		IPreferenceStore prefs = ThermoPrefs.getPreferences();
		// setToDefault drops the stored value, and ThermoPrefs registers no default for these
		// keys, so each key reads false again.
		for (String key : storedKeys())
			prefs.setToDefault(key);
	}

	/** Whether any warning is hidden, so that resetting them would change something. */
	public boolean enableRestorePrefs()
	{
		for (String key : storedKeys())
			if (getDsmaSettingForKey(key))
				return true;
		return false;
	}

	private String[] storedKeys()
	{
		try
		{
			// Reads keys straight from the preference node, so only values written through
			// setDsmaSettingForKey appear; a stored false still counts as a key.
			return Arrays.stream(InstanceScope.INSTANCE.getNode(ThermoPrefs.NODE).keys())
					.filter(key -> key.startsWith(PREFIX)).toArray(String[]::new);
		}
		catch (BackingStoreException e)
		{
			e.printStackTrace();
			// An unreadable node yields no keys: reset then changes nothing and enableRestorePrefs
			// returns false.
			return new String[0];
		}
	}
}
