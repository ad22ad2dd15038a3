// Stand-in for the host IDE's CSS font lists: the font families installed on the system.
package com.adobe.flexide.css.core.ui;

import java.awt.GraphicsEnvironment;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ProjectFontsManager
{
	private static List<String> ourSystemFonts;

	/** The system's font family names, sorted. */
	public static synchronized List<String> getSystemFonts()
	{
		if (ourSystemFonts == null)
		{
			List<String> l = new ArrayList<String>(Arrays.asList(GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames()));
			l.sort(String.CASE_INSENSITIVE_ORDER);
			ourSystemFonts = l;
		}
		return ourSystemFonts;
	}
}
