// Stand-in for the host IDE's utilities: string helpers.
package com.adobe.flexbuilder.util;

import java.util.Collection;

public class StringUtil
{
	public static String firstLine(String s)
	{
		int i = s.indexOf('\n'), j = s.indexOf('\r');
		int e = i < 0 ? j : j < 0 ? i : Math.min(i, j);
		return e < 0 ? s : s.substring(0, e);
	}

	public static String removeWhitespace(String s) { return s.replaceAll("\\s+", ""); }

	public static String findCommonPrefix(Collection<String> strings)
	{
		String p = null;
		for (String s : strings)
		{
			if (p == null)
				p = s;
			int i = 0;
			while (i < p.length() && i < s.length() && p.charAt(i) == s.charAt(i))
				i++;
			p = p.substring(0, i);
		}
		return p == null ? "" : p;
	}
}
