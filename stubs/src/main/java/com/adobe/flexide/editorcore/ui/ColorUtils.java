// Stand-in for the host IDE's editor color utilities: an RGB from an MXML color value.
package com.adobe.flexide.editorcore.ui;

import org.eclipse.swt.graphics.RGB;

public class ColorUtils
{
	private static final String[] NAMES = { "black", "000000", "white", "FFFFFF", "red", "FF0000", "green", "008000", "blue", "0000FF", "yellow", "FFFF00",
		"gray", "808080", "silver", "C0C0C0", "maroon", "800000", "olive", "808000", "lime", "00FF00", "aqua", "00FFFF", "teal", "008080", "navy", "000080",
		"fuchsia", "FF00FF", "purple", "800080", "haloGreen", "80FF4D", "haloBlue", "009DFF", "haloOrange", "FFB600", "haloSilver", "AECAD9" };

	/** "#RRGGBB", "0xRRGGBB", a decimal number or a color name; null when the value is none of these. */
	public static RGB makeRGBFromString(String value)
	{
		if (value == null)
			return null;
		String v = value.trim();
		for (int i = 0; i < NAMES.length; i += 2)
			if (NAMES[i].equalsIgnoreCase(v))
				v = "#" + NAMES[i + 1];
		try
		{
			int c;
			if (v.startsWith("#"))
				c = Integer.parseInt(v.substring(1), 16);
			else if (v.startsWith("0x") || v.startsWith("0X"))
				c = (int)Long.parseLong(v.substring(2), 16);
			else
				c = (int)Long.parseLong(v);
			return new RGB((c >> 16) & 0xFF, (c >> 8) & 0xFF, c & 0xFF);
		}
		catch (NumberFormatException e)
		{
			return null;
		}
	}
}
