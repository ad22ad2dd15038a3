// Stand-in for the host IDE's design view SWF builder: an @Embed(...) directive of an MXML value.
package com.adobe.flexide.editorcore.dvswfbuilder;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class EmbedDirective
{
	/** An embedded file: @Embed('path') or @Embed(source='path'). */
	public static final int TYPE_FILE = 1;
	/** A symbol of an embedded SWF: @Embed(source='a.swf', symbol='name'). */
	public static final int TYPE_SYMBOL = 2;
	/** Any other form (a MIME type, a scale grid ... without a file). */
	public static final int TYPE_OTHER = 3;

	private static final Pattern EMBED = Pattern.compile("^\\s*@Embed\\s*\\((.*)\\)\\s*$", Pattern.DOTALL);
	private static final Pattern ARG = Pattern.compile("\\s*(?:(\\w+)\\s*=\\s*)?(['\"])(.*?)\\2\\s*(?:,|$)");

	private final Map<String, String> myArgs;

	private EmbedDirective(Map<String, String> args)
	{
		myArgs = args;
	}

	/** The directive in the value; null when the value is no @Embed. */
	public static EmbedDirective parse(String value)
	{
		if (value == null)
			return null;
		Matcher m = EMBED.matcher(value);
		if (!m.matches())
			return null;
		Map<String, String> args = new LinkedHashMap<String, String>();
		Matcher a = ARG.matcher(m.group(1));
		while (a.find() && a.group().length() > 0)
			args.put(a.group(1) == null ? "source" : a.group(1), a.group(3));
		return new EmbedDirective(args);
	}

	public int getType()
	{
		if (myArgs.containsKey("symbol"))
			return TYPE_SYMBOL;
		return myArgs.containsKey("source") ? TYPE_FILE : TYPE_OTHER;
	}

	public String getFileName()
	{
		return myArgs.get("source");
	}
}
