/*
 * Singleton that exposes two preference commands as remote functions. One restores all
 * warning-dialog preferences to their defaults, and the other reports whether such a restore is
 * currently available.
 */
package com.adobe.thermo.preferences;

import com.adobe.thermo.core.Command;
import com.adobe.thermo.core.RemoteFunction;
import com.adobe.thermo.core.Synchronous;
import com.adobe.thermo.core.remoteobject.IRemoteObjectImplementation;

public class PreferencesCommands
	implements IRemoteObjectImplementation
{
	public static PreferencesCommands getInstance()
	{
		return _instance;
	}
	/**
	 * Created eagerly during class initialization, so getInstance never returns null.
	 */
	private static PreferencesCommands _instance = new PreferencesCommands();

	private PreferencesCommands() // Private constructor to ensure singleton
	{
	}

	@Command
	@RemoteFunction
	public void resetAllWarningDialogs()
	{
		// Reset all the dialogs. 
		DSMASettingPrefs.getInstance().resetAllDsmaPrefsToDefault();
	}

	@Command
	@RemoteFunction
	@Synchronous
	public boolean enabledResetWarning()
	{
		boolean bval = DSMASettingPrefs.getInstance().enableRestorePrefs();
		return bval;
	}
}
