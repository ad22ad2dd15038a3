/*
 * Stand-in for the host IDE's font resolution callback (fonts): importers report each font a
 * document uses; the handler tells which are not installed and which can't be embedded.
 */
package com.adobe.flexide.fonts;

import java.util.Collection;

public interface IFontResolveHandler
{
	/** fontWeight is "bold" or null, fontStyle "italic" or null. */
	public void addFontReference(String fontFamily, String fontWeight, String fontStyle, String postScriptName);

	public Collection<String> getMissingFonts();

	public Collection<String> getIncompatibleFonts();
}
