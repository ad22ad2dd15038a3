/*
 * Builds, on first request, the program's single preference store for its instance-scope node and
 * registers the defaults in it. A listener on the store saves it after every property change, so
 * callers only need setValue. Defaults are never written to disk; they are registered again each
 * time the store is built.
 */
package com.adobe.thermo.preferences;

import java.io.IOException;

import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferenceConverter;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.ui.preferences.ScopedPreferenceStore;

/**
 * The program's preference store (instance scope, node com.adobe.thermo.core) with the defaults
 * that the art board guides, the HUD, the welcome panel and the property inspector read. Every
 * change is written to disk at once.
 */
public class ThermoPrefs
{
	public static final String NODE = "com.adobe.thermo.core";

	/** The property inspector's collapsible sections, kept as thermo.pref.pi.expand.NAME. */
	public enum PiSection
	{
		/**
		 * Each constant's name is part of its key, so renaming one loses the stored state of that
		 * section.
		 */
		Common, Component, Appearance, Text, Filters
	}

	private static ScopedPreferenceStore store;

	/**
	 * Synchronized, so concurrent first calls create and set up only one store; every later call
	 * returns the same instance.
	 */
	public static synchronized IPreferenceStore getPreferences()
	{
		if (store == null)
		{
			store = new ScopedPreferenceStore(InstanceScope.INSTANCE, NODE);
			setDefaults(store);
			store.addPropertyChangeListener(event -> {
				try
				{
					store.save();
				}
				catch (IOException e)
				{
					// A failed save is only printed, and the new value stays in the store.
					e.printStackTrace();
				}
			});
		}
		return store;
	}

	private static void setDefaults(IPreferenceStore s)
	{
		s.setDefault("thermo.pref.ruler.visible", true);
		s.setDefault("thermo.pref.grid.visible", false);
		s.setDefault("thermo.pref.grid.snap", false);
		// PreferenceConverter stores the colour and the spacing point as strings; read them back
		// with PreferenceConverter.getColor and getPoint.
		PreferenceConverter.setDefault(s, "thermo.pref.grid.color", new RGB(0x99, 0x99, 0x99));
		PreferenceConverter.setDefault(s, "thermo.pref.grid.spacing", new Point(20, 20));
		s.setDefault("thermo.pref.grid.alpha", 1.0);
		s.setDefault("thermo.pref.grid.style", true);
		s.setDefault("thermo.pref.guides.visible", true);
		s.setDefault("thermo.pref.guides.snap", true);
		s.setDefault("thermo.pref.guides.locked", false);
		PreferenceConverter.setDefault(s, "thermo.pref.guides.color", new RGB(0x00, 0xFF, 0x00));
		s.setDefault("thermo.pref.guides.alpha", 1.0);
		s.setDefault("thermo.pref.guides.style", false);
		s.setDefault("thermo.pref.hud_open", true);
		s.setDefault("thermo.pref.hud_position", "");
		s.setDefault("thermo.pref.application.firstLaunch", true);
		// One key per section, all expanded by default, such as thermo.pref.pi.expand.Filters.
		for (PiSection section : PiSection.values())
			s.setDefault("thermo.pref.pi.expand." + section.name(), true);
	}
}
