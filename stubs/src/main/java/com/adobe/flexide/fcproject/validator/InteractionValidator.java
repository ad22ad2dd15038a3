// Stand-in for the host IDE's interaction validator: whether a function is an interaction the design
// tool wrote and can show, i.e. its body holds only the statements interactions are made of.
package com.adobe.flexide.fcproject.validator;

import com.adobe.flexbuilder.codemodel.definitions.IFunction;
import com.adobe.flexide.as.core.code.IBlockElement;
import com.adobe.flexide.as.core.code.IFunctionCallElement;
import com.adobe.flexide.as.core.code.IIfElement;
import com.adobe.flexide.as.core.code.IMemberAccessElement;
import com.adobe.flexide.as.core.code.IMemberAssignmentElement;
import com.adobe.flexide.as.core.document.IElement;
import com.adobe.flexide.as.core.document.IVariableElement;
import com.adobe.flexide.fcproject.InteractionUtils;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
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

	/** The local variables of the last valid body, with the member each is set to. */
	private final Map<String, IMemberAccessElement> variables = new HashMap<String, IMemberAccessElement>();

	public Map<String, IMemberAccessElement> getVariableMap()
	{
		return variables;
	}

	/**
	 * Whether the parsed body of the function holds only statements interactions are made of: state
	 * changes (currentState = 'state'), play/stop/pause calls on a target, navigateToURL(new
	 * URLRequest(encodeURI(url)), window), variables set to a currentState or selectedIndex, and
	 * (not nested) ifs comparing a currentState, a selectedIndex or such a variable with a literal.
	 */
	public boolean valid(IBlockElement root, IFunction function, IInteractionDefinitionHelper helper, InteractionUtils.InteractionsReferenceCache cache)
	{
		variables.clear();
		return root != null && validElements(root, false);
	}

	private boolean validElements(IBlockElement block, boolean inIf)
	{
		for (IElement e : block.getChildren())
		{
			if (e instanceof IIfElement)
			{
				IIfElement i = (IIfElement)e;
				IMemberAccessElement compared = i.getQualifiers().isEmpty() && variables.containsKey(i.getMember()) ? variables.get(i.getMember()) : i;
				if (inIf || !comparable(compared, i.getValue()) || !validElements(i, true))
					return false;
			}
			else if (e instanceof IVariableElement)
			{
				IMemberAccessElement init = ((IVariableElement)e).getInitializer();
				if (init == null || !init.getMember().equals("currentState") && !init.getMember().equals("selectedIndex"))
					return false;
				variables.put(((IVariableElement)e).getName(), init);
			}
			else if (e instanceof IMemberAssignmentElement)
			{
				IMemberAssignmentElement a = (IMemberAssignmentElement)e;
				if (!a.getMember().equals("currentState") || InteractionUtils.getStringLiteralValue(a.getValue()) == null)
					return false;
			}
			else if (e instanceof IFunctionCallElement)
			{
				IFunctionCallElement c = (IFunctionCallElement)e;
				if (InteractionUtils.isGotoURL(c) ? !validGotoURL(c)
					: c.getQualifiers().isEmpty() || !c.getArguments().isEmpty() || !c.getMember().matches("play|stop|pause"))
					return false;
			}
			else
				return false;
		}
		return true;
	}

	private static boolean comparable(IMemberAccessElement m, String value)
	{
		if (m.getMember().equals("currentState"))
			return InteractionUtils.getStringLiteralValue(value) != null;
		return m.getMember().equals("selectedIndex") && value.matches("-?\\d+");
	}

	private static boolean validGotoURL(IFunctionCallElement c)
	{
		IFunctionCallElement.IArgument request = c.getArguments().get(0), window = c.getArguments().get(1);
		IFunctionCallElement r = request.getFunctionCall();
		if (r == null || !r.getMember().equals("URLRequest") || r.getArguments().size() != 1 || window.getLiteralValue() == null)
			return false;
		IFunctionCallElement encode = r.getArguments().get(0).getFunctionCall();
		return encode != null && encode.getMember().equals("encodeURI") && encode.getArguments().size() == 1
			&& InteractionUtils.getStringLiteralValue(encode.getArguments().get(0).getLiteralValue()) != null;
	}

	/** Whether the function's body is made of interaction statements only (if-blocks on a state or index holding such statements). */
	public boolean valid(IFunction function, IInteractionDefinitionHelper helper)
	{
		if (function == null || function.getContainingFilePath() == null)
			return false;
		String text = com.adobe.flexbuilder.codemodel.internal.CMClass.getSourceText(function);
		try
		{
			if (text == null)
				text = new String(Files.readAllBytes(Paths.get(function.getContainingFilePath())), StandardCharsets.UTF_8);
		}
		catch (IOException e)
		{
			return false;
		}
		String body = InteractionUtils.body(text, Math.max(0, function.getSpanningStart()));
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
				String inner = rest.startsWith("{") ? InteractionUtils.body(rest, 0) : null;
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
						String e = InteractionUtils.body(s, 0);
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
}
