/*
 * A mutable holder for one font's embedding choices, keyed by PostScript name: whether to embed,
 * extra characters, unicode range ids and a CSS range string. ThermoFontEmbeddingPrefs fills it
 * from the preferences and writes it back.
 */
package com.adobe.thermo.core.fonts;

import java.util.ArrayList;
import java.util.List;

/** The embedding choices of one font (by PostScript name), kept by ThermoFontEmbeddingPrefs. */
public class ThermoFontPrefs
{
	private final String myPostScriptName;
	private boolean myEmbed;
	private String myAdditionalChars;
	private ArrayList<String> myRangeIDs;
	private String myCssUnicodeRange;

	public ThermoFontPrefs(String postScriptName)
	{
		myPostScriptName = postScriptName;
	}

	public String getPostScriptName() { return myPostScriptName; }
	public boolean isEmbedEnabled() { return myEmbed; }
	/**
	 * Takes a Boolean, so null counts as not embedding.
	 */
	public void setEmbedEnabled(Boolean embed) { myEmbed = embed != null && embed.booleanValue(); }
	public String getAdditionalEmbedChars() { return myAdditionalChars; }
	public void setAdditionalEmbedChars(String chars) { myAdditionalChars = chars; }
	/**
	 * Returns the held list itself, so a caller's changes alter these prefs.
	 */
	public ArrayList<String> getUnicodeRangeIDs() { return myRangeIDs; }
	public String getCssUnicodeRangeStr() { return myCssUnicodeRange; }
	public void setCssUnicodeRangeStr(String css) { myCssUnicodeRange = css; }

	public void setUnicodeRangeIDs(List<?> ids)
	{
		if (ids == null)
		{
			myRangeIDs = null;
			return;
		}
		// Copies into a new list through String.valueOf, so any element type is accepted and later
		// changes to ids aren't seen; null stays null, distinct from an empty list.
		myRangeIDs = new ArrayList<String>();
		for (Object id : ids)
			myRangeIDs.add(String.valueOf(id));
	}
}
