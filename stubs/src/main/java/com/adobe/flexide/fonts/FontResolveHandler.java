// SHIM (owned by helper "art"): the members core's fonts use.
package com.adobe.flexide.fonts;

public class FontResolveHandler implements IFontResolveHandler
{
	protected java.util.Set<FontMapEntry> outgoingFontMap = new java.util.LinkedHashSet<FontMapEntry>();
	public FontResolveHandler(org.eclipse.core.resources.IProject project) {}
	public void addFontReference(String fontFamily, String fontWeight, String fontStyle, String postScriptName) {}
	public java.util.Collection<String> getMissingFonts() { return null; }
	public java.util.Collection<String> getIncompatibleFonts() { return null; }
}
