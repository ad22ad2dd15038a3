// SHIM (owned by helper "art"): the members core's fonts use.
package com.adobe.flexide.fonts;

public interface IFontResolveHandler
{
	void addFontReference(String fontFamily, String fontWeight, String fontStyle, String postScriptName);
	java.util.Collection<String> getMissingFonts();
	java.util.Collection<String> getIncompatibleFonts();
}
