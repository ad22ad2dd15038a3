/*
 * Exposes the recent-projects preference as an array and forwards its changes. The singleton
 * listens on the ThermoPrefs store and reacts only to this key. It then sends each registered
 * listener an SWT Event whose data is the new array; the key itself is written elsewhere, through
 * the store.
 */
package com.adobe.thermo.preferences;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.swt.widgets.Event;

/**
 * The recently opened project files, newest first, kept in ThermoPrefs under
 * thermo.pref.project.history as paths separated by new lines. Listeners hear of every change.
 */
public class ProjectHistoryPrefs
{
	public static final String KEY = "thermo.pref.project.history";

	public interface IProjectHistoryListener
	{
		void projectHistoryChange(Event e);
	}

	private static final ProjectHistoryPrefs instance = new ProjectHistoryPrefs();
	private final List<IProjectHistoryListener> listeners = new ArrayList<IProjectHistoryListener>();

	public static ProjectHistoryPrefs getInstance()
	{
		return instance;
	}

	private ProjectHistoryPrefs()
	{
		ThermoPrefs.getPreferences().addPropertyChangeListener(new IPropertyChangeListener()
		{
			public void propertyChange(PropertyChangeEvent event)
			{
				if (!KEY.equals(event.getProperty()))
					return;
				Event e = new Event();
				// Read back from the store rather than taken from the event, so data is always the
				// parsed String array.
				e.data = getRecentAsString();
				// Iterates a copy, so a listener may add or remove listeners while being told.
				for (IProjectHistoryListener listener : new ArrayList<IProjectHistoryListener>(listeners))
					listener.projectHistoryChange(e);
			}
		});
	}

	public String[] getRecentAsString()
	{
		String value = ThermoPrefs.getPreferences().getString(KEY);
		// An empty value means no history. split drops trailing empty strings, so a final new line
		// adds no entry.
		return value.isEmpty() ? new String[0] : value.split("\n");
	}

	public void addListener(IProjectHistoryListener listener)
	{
		// No duplicate check: a listener added twice is told twice.
		listeners.add(listener);
	}

	public void removeListener(IProjectHistoryListener listener)
	{
		listeners.remove(listener);
	}
}
