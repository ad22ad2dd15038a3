/*
 * Stand-in for the host IDE's project model (plain and working; called members only).
 */
package com.adobe.flexbuilder.project.internal;

import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.osgi.framework.Bundle;
import org.osgi.framework.FrameworkUtil;
import org.osgi.service.prefs.BackingStoreException;

public class FlexProjectCore
{
	/** The MXML formatting preferences (node mxmlFormat of this plug-in's instance preferences). */
	public static class MXMLFormatPreferencesProvider
	{
		public IEclipsePreferences getPreferences()
		{
			return (IEclipsePreferences)InstanceScope.INSTANCE.getNode("com.adobe.flexbuilder.project").node("mxmlFormat");
		}

		/** Drops every formatting preference set, so each reads its default; a store that fails is an unchecked error. */
		public void setPrefsToDefaults()
		{
			try
			{
				getPreferences().clear();
				getPreferences().flush();
			}
			catch (BackingStoreException e)
			{
				throw new IllegalStateException(e);
			}
		}
	}

	public static final MXMLFormatPreferencesProvider mxmlFormatPreferencesProvider = new MXMLFormatPreferencesProvider();

	private static final FlexProjectCore instance = new FlexProjectCore();

	public static FlexProjectCore getDefault()
	{
		return instance;
	}

	public Bundle getBundle()
	{
		return FrameworkUtil.getBundle(FlexProjectCore.class);
	}
}
