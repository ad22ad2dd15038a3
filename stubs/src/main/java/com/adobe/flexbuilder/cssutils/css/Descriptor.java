// Stand-in for the host IDE's CSS descriptor utilities: the named colors of Flex style sheets.
package com.adobe.flexbuilder.cssutils.css;

import java.util.HashMap;
import java.util.Map;

public class Descriptor
{
	private static final Map<String, String> COLORS = new HashMap<String, String>();
	static
	{
		String[] table = { "black", "000000", "blue", "0000FF", "green", "008000", "gray", "808080",
				"silver", "C0C0C0", "lime", "00FF00", "olive", "808000", "white", "FFFFFF", "yellow", "FFFF00",
				"maroon", "800000", "navy", "000080", "red", "FF0000", "purple", "800080", "teal", "008080",
				"fuchsia", "FF00FF", "aqua", "00FFFF", "magenta", "FF00FF", "cyan", "00FFFF",
				"halogreen", "80FF4D", "haloblue", "009DFF", "haloorange", "FFB600", "halosilver", "AECAD9" };
		for (int i = 0; i < table.length; i += 2)
			COLORS.put(table[i], "#" + table[i + 1]);
	}

	/** "#RRGGBB" for a color name (any case), null for anything else. */
	public static String convertColorName(String name)
	{
		return name == null ? null : COLORS.get(name.trim().toLowerCase());
	}
}
