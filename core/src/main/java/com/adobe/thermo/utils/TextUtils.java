/*
 * Stateless string helpers: capitalizing, splitting off a numeric suffix, and building a tab-stop
 * list.
 */
package com.adobe.thermo.utils;

import com.adobe.flexbuilder.util.Pair;

public class TextUtils
{
	/** Distance between the default tab stops, in pixels (half an inch at 72 dpi). */
	private static final int TAB_INTERVAL = 36;

	private TextUtils()
	{
	}

	/** "skin" gives "Skin"; null and "" are returned as they are. */
	public static String capitalize(String s)
	{
		if (s == null || s.isEmpty())
			return s;
		return Character.toUpperCase(s.charAt(0)) + s.substring(1);
	}

	/**
	 * Splits off a trailing number of at most maxDigits digits: "Button12" gives ("Button", 12),
	 * "Button" gives ("Button", null).
	 */
	public static Pair<String, Integer> removeTrailingNumber(String s, int maxDigits)
	{
		int start = s.length();
		// Example: "Item2024" with maxDigits 2 gives ("Item20", 24). A null s throws, and a run of
		// digits too large for an int makes Integer.valueOf throw.
		while (start > 0 && s.length() - start < maxDigits && Character.isDigit(s.charAt(start - 1)))
			start--;
		if (start == s.length())
			return new Pair<String, Integer>(s, null);
		return new Pair<String, Integer>(s.substring(0, start), Integer.valueOf(s.substring(start)));
	}

	/** Start-aligned tab stops every TAB_INTERVAL pixels across the width: 100 gives "S36 S72". */
	public static String createTabStopsForWidth(int width)
	{
		StringBuilder result = new StringBuilder();
		// A width below 36 gives "", and a width of exactly 72 includes S72.
		for (int x = TAB_INTERVAL; x <= width; x += TAB_INTERVAL)
		{
			if (result.length() > 0)
				result.append(' ');
			result.append('S').append(x);
		}
		return result.toString();
	}
}
