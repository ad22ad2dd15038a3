/*
 * Stand-in for the host IDE's player caller: encodes a Java call as an ExternalInterface request for
 * the player, and strips the XML off an answer.
 */
package com.adobe.flexide.playerview;

import com.adobe.flexide.embeddedplayer.ExternalPlayer;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Map;

public class PlayerCaller
{
	public static String callFunction(ExternalPlayer inPlayer, String inName, Object[] inArgs)
	{
		StringBuilder b = new StringBuilder("<invoke name=\"").append(inName).append("\" returntype=\"xml\"><arguments>");
		for (Object arg : inArgs)
			encode(b, arg);
		return inPlayer.callFunction(b.append("</arguments></invoke>").toString());
	}

	/** "<string>a</string>" gives "a", "<true/>" gives "true". */
	public static String stripXML(String inXML)
	{
		if (inXML.matches("<\\w+/>"))
			return inXML.substring(1, inXML.length() - 2);
		return inXML.replaceAll("<[^>]*>", "").replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
			.replace("&apos;", "'").replace("&amp;", "&");
	}

	private static void encode(StringBuilder b, Object v)
	{
		if (v == null)
			b.append("<null/>");
		else if (v instanceof Boolean)
			b.append("<").append(v).append("/>");
		else if (v instanceof Number)
			b.append("<number>").append(v).append("</number>");
		else if (v instanceof Map)
		{
			b.append("<object>");
			for (Map.Entry<?, ?> e : ((Map<?, ?>)v).entrySet())
			{
				encode(b.append("<property id=\"").append(escape(String.valueOf(e.getKey()))).append("\">"), e.getValue());
				b.append("</property>");
			}
			b.append("</object>");
		}
		else if (v instanceof Collection || v.getClass().isArray())
		{
			Object[] items = v instanceof Collection ? ((Collection<?>)v).toArray() : new Object[Array.getLength(v)];
			for (int i = 0; !(v instanceof Collection) && i < items.length; i++)
				items[i] = Array.get(v, i);
			b.append("<array>");
			for (int i = 0; i < items.length; i++)
			{
				encode(b.append("<property id=\"").append(i).append("\">"), items[i]);
				b.append("</property>");
			}
			b.append("</array>");
		}
		else
			b.append("<string>").append(escape(v.toString())).append("</string>");
	}

	private static String escape(String s)
	{
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&apos;");
	}
}
