// Stand-in for the host IDE's utilities: MXML colour values.
package com.adobe.flexbuilder.util;

public class MXMLUtil
{
	/** A colour as #RRGGBB. */
	public static String formatColor(long color) { return String.format("#%06X", color & 0xFFFFFF); }

	/** A colour value (#RGB, #RRGGBB, 0xRRGGBB or a number) as #RRGGBB; other text as it is. */
	public static String normalizeColorString(String s)
	{
		if (s == null)
			return null;
		String t = s.trim();
		try
		{
			if (t.startsWith("#") && t.length() == 4)
				return formatColor(Long.parseLong("" + t.charAt(1) + t.charAt(1) + t.charAt(2) + t.charAt(2) + t.charAt(3) + t.charAt(3), 16));
			if (t.startsWith("#") || t.toLowerCase().startsWith("0x"))
				return formatColor(Long.parseLong(t.substring(t.startsWith("#") ? 1 : 2), 16));
			return formatColor(Long.parseLong(t));
		}
		catch (NumberFormatException e)
		{
			return s;
		}
	}
}
