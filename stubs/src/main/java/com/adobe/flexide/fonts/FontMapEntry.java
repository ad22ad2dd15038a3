/*
 * Stand-in for the host IDE's font map entry (fonts): a font as a document names it (family, weight,
 * style) with its PostScript name, and, once resolved, the file it is installed in.
 */
package com.adobe.flexide.fonts;

import java.util.Objects;

public class FontMapEntry implements Comparable<FontMapEntry>
{
	private final String fontFamily;
	private final String fontWeight;
	private final String fontStyle;
	private final String postScriptName;
	private String url;
	private String unicodeRange;

	public FontMapEntry(String fontFamily, String fontWeight, String fontStyle, String postScriptName)
	{
		this.fontFamily = fontFamily;
		this.fontWeight = fontWeight;
		this.fontStyle = fontStyle;
		this.postScriptName = postScriptName;
	}

	public String getFontFamily()
	{
		return fontFamily;
	}

	public String getFontWeight()
	{
		return fontWeight;
	}

	public String getFontStyle()
	{
		return fontStyle;
	}

	public String getPostScriptName()
	{
		return postScriptName;
	}

	/** Path of the font file, null while unresolved. */
	public String getURL()
	{
		return url;
	}

	public void setURL(String url)
	{
		this.url = url;
	}

	public boolean isResolved()
	{
		return url != null;
	}

	/** CSS unicode-range of the characters to embed. */
	public String getUnicodeRange()
	{
		return unicodeRange;
	}

	public void setUnicodeRange(String unicodeRange)
	{
		this.unicodeRange = unicodeRange;
	}

	@Override
	public boolean equals(Object o)
	{
		return o instanceof FontMapEntry && compareTo((FontMapEntry) o) == 0;
	}

	@Override
	public int hashCode()
	{
		return Objects.hash(fontFamily, fontWeight, fontStyle, postScriptName);
	}

	/** By family, weight, style, then PostScript name; null first. */
	public int compareTo(FontMapEntry o)
	{
		String[] mine = { fontFamily, fontWeight, fontStyle, postScriptName };
		String[] theirs = { o.fontFamily, o.fontWeight, o.fontStyle, o.postScriptName };
		for (int i = 0; i < mine.length; i++)
		{
			int c = (mine[i] == null) ? (theirs[i] == null ? 0 : -1) : (theirs[i] == null ? 1 : mine[i].compareTo(theirs[i]));
			if (c != 0)
				return c;
		}
		return 0;
	}

	@Override
	public String toString()
	{
		return fontFamily + " " + fontWeight + " " + fontStyle + " (" + postScriptName + ")";
	}
}
