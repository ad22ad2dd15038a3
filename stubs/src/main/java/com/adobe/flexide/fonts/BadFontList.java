/*
 * Stand-in for the host IDE's list of fonts not to use in a document (fonts): an installed family
 * none of whose faces can be embedded.
 */
package com.adobe.flexide.fonts;

public class BadFontList
{
	public static boolean isBadFontFamily(String family)
	{
		boolean installed = false;
		for (CoolTypeManager.Face face : CoolTypeManager.getCatalogue())
		{
			if (face.family.equalsIgnoreCase(family))
			{
				installed = true;
				FontMapEntry entry = new FontMapEntry(face.family, null, null, face.postScriptName);
				entry.setURL(face.path);
				if (MXMLFontManager.isFontEmbeddable(entry))
					return false;
			}
		}
		return installed;
	}
}
