// Stand-in for the host IDE's MXML plug-in: its preference store (instance scope com.adobe.flexide.mxml.core).
package com.adobe.flexide.mxml.core;

import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.ui.preferences.ScopedPreferenceStore;

public class MXMLCorePlugin
{
	private static final MXMLCorePlugin plugin = new MXMLCorePlugin();
	private final IPreferenceStore store = new ScopedPreferenceStore(InstanceScope.INSTANCE, "com.adobe.flexide.mxml.core");

	public static MXMLCorePlugin getDefault()
	{
		return plugin;
	}

	public IPreferenceStore getPreferenceStore()
	{
		return store;
	}
}
