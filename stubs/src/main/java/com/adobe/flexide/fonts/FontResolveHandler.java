/*
 * Stand-in for the host IDE's font resolution handler (fonts): resolves each reported font against
 * the installed fonts (CoolTypeManager); the resolved, embeddable ones go to the outgoing font map.
 */
package com.adobe.flexide.fonts;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

import org.eclipse.core.resources.IProject;

public class FontResolveHandler implements IFontResolveHandler
{
	protected IProject project;
	/** The fonts the document uses that are installed and embeddable, with their files. */
	protected Set<FontMapEntry> outgoingFontMap = new LinkedHashSet<FontMapEntry>();
	protected Set<String> missingFonts = new LinkedHashSet<String>();
	protected Set<String> incompatibleFonts = new LinkedHashSet<String>();

	public FontResolveHandler(IProject project)
	{
		this.project = project;
	}

	public void addFontReference(String fontFamily, String fontWeight, String fontStyle, String postScriptName)
	{
		CoolTypeManager.Face face = CoolTypeManager.findFace(postScriptName);
		if (face == null)
			face = CoolTypeManager.findFace(fontFamily, "bold".equals(fontWeight), "italic".equals(fontStyle));
		FontMapEntry entry = new FontMapEntry(fontFamily, fontWeight == null ? "normal" : fontWeight,
				fontStyle == null ? "normal" : fontStyle, face == null ? postScriptName : face.postScriptName);
		if (face == null)
		{
			missingFonts.add(fontFamily);
			return;
		}
		entry.setURL(face.path);
		if (MXMLFontManager.isFontEmbeddable(entry))
			outgoingFontMap.add(entry);
		else
			incompatibleFonts.add(fontFamily);
	}

	public Set<FontMapEntry> getOutgoingFontMap()
	{
		return outgoingFontMap;
	}

	public Collection<String> getMissingFonts()
	{
		return missingFonts;
	}

	public Collection<String> getIncompatibleFonts()
	{
		return incompatibleFonts;
	}
}
