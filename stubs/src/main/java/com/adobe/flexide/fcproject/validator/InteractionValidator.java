// Stand-in for the host IDE's interaction validator: whether a function is an interaction the design
// tool wrote and can show, i.e. its body holds only the statements interactions are made of.
package com.adobe.flexide.fcproject.validator;

import com.adobe.flexbuilder.codemodel.definitions.IFunction;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class InteractionValidator
{
	private static final String ID = "[A-Za-z_$][\\w$]*";
	private static final String CHAIN = ID + "(?:\\." + ID + ")*";
	private static final String STRING = "(?:'(?:[^'\\\\]|\\\\.)*'|\"(?:[^\"\\\\]|\\\\.)*\")";
	/** The statements of interactions: state changes, playing effects and videos, going to a URL, declarations of targets. */
	private static final Pattern[] STATEMENTS = {
		Pattern.compile("(?:" + CHAIN + "\\.)?currentState\\s*=\\s*" + STRING),
		Pattern.compile(CHAIN + "\\.(?:play|stop|pause)\\s*\\(\\s*\\)"),
		Pattern.compile("navigateToURL\\s*\\(\\s*new\\s+URLRequest\\s*\\(\\s*encodeURI\\s*\\(\\s*" + STRING + "\\s*\\)\\s*\\)\\s*,\\s*" + STRING + "\\s*\\)"),
		Pattern.compile("var\\s+" + ID + "\\s*:\\s*" + CHAIN + "\\s*=\\s*" + CHAIN) };
	private static final Pattern IF = Pattern.compile("^if\\s*\\(\\s*(?:" + CHAIN + "\\.)?(?:currentState\\s*==\\s*" + STRING + "|selectedIndex\\s*==\\s*-?\\d+|"
		+ ID + "\\s*==\\s*(?:" + STRING + "|-?\\d+))\\s*\\)\\s*");

	/** Whether the function's body is made of interaction statements only (if-blocks on a state or index holding such statements). */
	public boolean valid(IFunction function, IInteractionDefinitionHelper helper)
	{
		if (function == null || function.getContainingFilePath() == null)
			return false;
		String text;
		try
		{
			text = new String(Files.readAllBytes(Paths.get(function.getContainingFilePath())), StandardCharsets.UTF_8);
		}
		catch (IOException e)
		{
			return false;
		}
		int open = text.indexOf('{', Math.max(0, function.getSpanningStart()));
		String body = open < 0 ? null : block(text, open);
		return body != null && validBlock(body.substring(1, body.length() - 1).trim());
	}

	private static boolean validBlock(String s)
	{
		while (!s.isEmpty())
		{
			Matcher m = IF.matcher(s);
			if (m.find())
			{
				String rest = s.substring(m.end());
				String inner = rest.startsWith("{") ? block(rest, 0) : null;
				if (inner == null || !validBlock(inner.substring(1, inner.length() - 1).trim()))
					return false;
				s = rest.substring(inner.length()).trim();
				if (s.startsWith("else"))
				{
					s = s.substring(4).trim();
					if (!s.startsWith("if") && !s.startsWith("{"))
						return false;
					if (s.startsWith("{"))
					{
						String e = block(s, 0);
						if (e == null || !validBlock(e.substring(1, e.length() - 1).trim()))
							return false;
						s = s.substring(e.length()).trim();
					}
				}
				continue;
			}
			int end = s.indexOf(';');
			String statement = (end < 0 ? s : s.substring(0, end)).trim();
			boolean ok = false;
			for (Pattern p : STATEMENTS)
				ok |= p.matcher(statement).matches();
			if (!ok)
				return false;
			s = end < 0 ? "" : s.substring(end + 1).trim();
		}
		return true;
	}

	/** The braced block starting at open, or null when it does not close. */
	private static String block(String text, int open)
	{
		int depth = 0;
		for (int i = open; i < text.length(); i++)
		{
			char c = text.charAt(i);
			if (c == '{')
				depth++;
			else if (c == '}' && --depth == 0)
				return text.substring(open, i + 1);
		}
		return null;
	}
}
