/*
 * Stand-in for the host IDE's MXML font manager (fonts): whether a resolved font may be embedded in
 * an application.
 */
package com.adobe.flexide.fonts;

import java.util.Locale;

public class MXMLFontManager
{
	/**
	 * True for a TrueType/OpenType file whose licence allows embedding (fsType is not "restricted").
	 */
	public static boolean isFontEmbeddable(FontMapEntry entry)
	{
		String path = entry.getURL();
		if (path == null)
			return false;
		String name = path.toLowerCase(Locale.ROOT);
		if (!name.endsWith(".ttf") && !name.endsWith(".otf") && !name.endsWith(".ttc"))
			return false;
		return (CoolTypeManager.getEmbeddingType(path) & 0x000f) != 0x0002;
	}
}
