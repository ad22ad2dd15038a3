/*
 * Reads and writes each font's embedding choices as ThermoFontPrefs, one preference node per
 * PostScript name under a fontEmbedding node. The node is fixed at construction from the
 * workspace's current project, falling back to instance scope when there is none, so an instance
 * keeps using that project even after the current one changes. putFontPrefs only changes the
 * preference nodes, and flush must be called to store them.
 */
package com.adobe.thermo.core.fonts;

import java.util.Arrays;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ProjectScope;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.osgi.service.prefs.BackingStoreException;
import org.osgi.service.prefs.Preferences;

import com.adobe.flexbuilder.util.logging.GlobalLog;
import com.adobe.flexide.fonts.FontMapEntry;
import com.adobe.thermo.core.workspace.WorkspaceManager;

/** The font embedding choices of the current project, in its preferences (node fontEmbedding, one child per PostScript name). */
public class ThermoFontEmbeddingPrefs
{
	private final Preferences myNode;

	public ThermoFontEmbeddingPrefs()
	{
		IProject project = WorkspaceManager.getInstance().getCurrentProject();
		IEclipsePreferences root = project != null ? new ProjectScope(project).getNode("com.adobe.thermo.core") : InstanceScope.INSTANCE.getNode("com.adobe.thermo.core");
		myNode = root.node("fontEmbedding");
	}

	/** The saved choices of the font, or null if none were saved. */
	public ThermoFontPrefs getFontPrefs(FontMapEntry entry)
	{
		try
		{
			// A font without a PostScript name has no node to look up; a store failure is treated
			// as no saved choices.
			if (entry.getPostScriptName() == null || !myNode.nodeExists(entry.getPostScriptName()))
				return null;
		}
		catch (BackingStoreException e)
		{
			return null;
		}
		// node only opens the existing child here, since nodeExists has just been checked.
		Preferences n = myNode.node(entry.getPostScriptName());
		ThermoFontPrefs p = new ThermoFontPrefs(entry.getPostScriptName());
		p.setEmbedEnabled(n.getBoolean("embed", false));
		p.setAdditionalEmbedChars(n.get("chars", null));
		String ranges = n.get("ranges", null);
		// Three cases: a missing key gives null, an empty string gives an empty list, anything
		// else is split on commas, so "a,b" gives [a, b].
		p.setUnicodeRangeIDs(ranges == null ? null : ranges.isEmpty() ? Arrays.asList() : Arrays.asList(ranges.split(",")));
		p.setCssUnicodeRangeStr(n.get("css", null));
		return p;
	}

	public void putFontPrefs(ThermoFontPrefs prefs)
	{
		// node creates the child if it doesn't exist yet.
		Preferences n = myNode.node(prefs.getPostScriptName());
		n.putBoolean("embed", prefs.isEmbedEnabled());
		put(n, "chars", prefs.getAdditionalEmbedChars());
		// The inverse of the split in getFontPrefs: null removes the key, and an empty list is
		// stored as an empty string.
		put(n, "ranges", prefs.getUnicodeRangeIDs() == null ? null : String.join(",", prefs.getUnicodeRangeIDs()));
		put(n, "css", prefs.getCssUnicodeRangeStr());
	}

	private static void put(Preferences n, String key, String value)
	{
		// A null value removes the key, so a later read gives null rather than the old value.
		if (value == null)
			n.remove(key);
		else
			n.put(key, value);
	}

	public void flush()
	{
		try
		{
			// Failures are logged, not thrown, so callers don't learn whether the save happened.
			myNode.flush();
		}
		catch (BackingStoreException e)
		{
			GlobalLog.log("Cannot save the font embedding preferences", e);
		}
	}
}
