// Stand-in for the host IDE's utilities: XML escaping.
package com.adobe.flexbuilder.util;

public class XMLUtil
{
	/** Escapes text for element content. */
	public static String escapeCharacterData(String s) { return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"); }

	public static String unescape(String s)
	{
		return s.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&apos;", "'").replace("&amp;", "&");
	}
}
