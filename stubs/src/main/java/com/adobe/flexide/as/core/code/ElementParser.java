// Stand-in for the host IDE's ActionScript element parser: parses the body of a function into code
// elements. It knows the statements event handlers are made of: member assignments, calls (with
// literal or call arguments, "new" included), "var"/"const" declarations set to a member, and
// "if (member == literal)" blocks; any other statement makes the parse fail.
package com.adobe.flexide.as.core.code;

import com.adobe.flexbuilder.codemodel.definitions.IDefinition;
import com.adobe.flexide.as.core.document.IElement;
import com.adobe.flexide.as.core.document.IVariableElement;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ElementParser
{
	public enum ParseResult { SUCCESS, FAILURE }

	public static class ElementParseResult
	{
		public ParseResult status;
		/** The function's body; null when the parse failed. */
		public IBlockElement root;
	}

	private static final Pattern TOKEN = Pattern.compile("\\s+|//[^\\n]*|/\\*.*?\\*/|([A-Za-z_$][\\w$]*|\\d+(?:\\.\\d+)?|'(?:[^'\\\\]|\\\\.)*'|\"(?:[^\"\\\\]|\\\\.)*\"|==|[{}();,.=:\\-])", Pattern.DOTALL);

	private List<String> tokens;
	private int pos;

	/** Parses the body of the function the definition declares, in the text the code model read it from. */
	public ElementParseResult parse(IDefinition def)
	{
		String text = com.adobe.flexbuilder.codemodel.internal.CMClass.getSourceText(def);
		try
		{
			if (text == null && def.getContainingFilePath() != null)
				text = new String(Files.readAllBytes(Paths.get(def.getContainingFilePath())), StandardCharsets.UTF_8);
		}
		catch (IOException e)
		{
		}
		int open = text == null ? -1 : text.indexOf('{', Math.max(0, def.getSpanningStart()));
		return parse(open < 0 ? null : text.substring(open));
	}

	/** Parses a block "{ ... }" at the start of the text (what follows it is ignored). */
	public ElementParseResult parse(String block)
	{
		ElementParseResult r = new ElementParseResult();
		r.status = ParseResult.FAILURE;
		if (block == null)
			return r;
		tokens = new ArrayList<String>();
		Matcher m = TOKEN.matcher(block);
		int at = 0, depth = 0;
		while (at < block.length() && m.find(at) && m.start() == at)
		{
			at = m.end();
			String t = m.group(1);
			if (t == null)
				continue;
			tokens.add(t);
			if (t.equals("{"))
				depth++;
			else if (t.equals("}") && --depth == 0)
				break;
		}
		if (depth != 0)
			return r;
		pos = 0;
		try
		{
			r.root = block();
			r.status = ParseResult.SUCCESS;
		}
		catch (IllegalArgumentException e)
		{
			r.root = null;
		}
		return r;
	}

	private String peek() { return pos < tokens.size() ? tokens.get(pos) : ""; }

	private String next()
	{
		if (pos >= tokens.size())
			throw new IllegalArgumentException("end of text");
		return tokens.get(pos++);
	}

	private void expect(String t)
	{
		if (!next().equals(t))
			throw new IllegalArgumentException("expected " + t);
	}

	private static boolean isName(String t) { return !t.isEmpty() && Character.isJavaIdentifierStart(t.charAt(0)); }

	private Block block()
	{
		expect("{");
		Block b = new Block();
		while (!peek().equals("}"))
		{
			IElement s = statement();
			if (s != null)
				b.children.add(s);
		}
		next();
		return b;
	}

	private IElement statement()
	{
		String t = peek();
		if (t.equals(";"))
		{
			next();
			return null;
		}
		if (t.equals("if"))
		{
			next();
			expect("(");
			If i = new If();
			chain(i);
			expect("==");
			i.value = literal();
			expect(")");
			if (peek().equals("{"))
				i.children.addAll(block().children);
			else
				i.children.add(statement());
			if (peek().equals("else"))
				throw new IllegalArgumentException("else");
			return i;
		}
		if (t.equals("var") || t.equals("const"))
		{
			next();
			Variable v = new Variable();
			v.name = name();
			if (peek().equals(":"))
			{
				next();
				v.type = dotted();
			}
			if (peek().equals("="))
			{
				next();
				v.initializer = new Access();
				chain(v.initializer);
			}
			end();
			return v;
		}
		List<String> names = chainNames();
		if (peek().equals("="))
		{
			next();
			Assignment s = new Assignment();
			s.set(names);
			s.value = literal();
			end();
			return s;
		}
		Call c = call(names);
		end();
		return c;
	}

	private void end()
	{
		if (peek().equals(";"))
			next();
		else if (!peek().equals("}"))
			throw new IllegalArgumentException("expected ;");
	}

	private String name()
	{
		String t = next();
		if (!isName(t))
			throw new IllegalArgumentException("expected a name");
		return t;
	}

	private String dotted()
	{
		StringBuilder sb = new StringBuilder(name());
		while (peek().equals("."))
		{
			next();
			sb.append('.').append(name());
		}
		return sb.toString();
	}

	private List<String> chainNames()
	{
		List<String> names = new ArrayList<String>();
		names.add(name());
		while (peek().equals("."))
		{
			next();
			names.add(name());
		}
		return names;
	}

	private void chain(Access a)
	{
		a.set(chainNames());
	}

	private Call call(List<String> names)
	{
		Call c = new Call();
		c.set(names);
		expect("(");
		while (!peek().equals(")"))
		{
			Argument arg = new Argument();
			String t = peek();
			if (t.equals("new"))
			{
				next();
				arg.call = call(chainNames());
			}
			else if (isName(t) && !t.equals("true") && !t.equals("false") && !t.equals("null"))
				arg.call = call(chainNames());
			else
				arg.literal = literal();
			c.args.add(arg);
			if (peek().equals(","))
				next();
			else if (!peek().equals(")"))
				throw new IllegalArgumentException("expected )");
		}
		next();
		return c;
	}

	private String literal()
	{
		String t = next();
		if (t.equals("-"))
			t = "-" + next();
		char c = t.charAt(t.length() - 1);
		if (t.startsWith("'") || t.startsWith("\"") || Character.isDigit(c) || t.equals("true") || t.equals("false") || t.equals("null"))
			return t;
		throw new IllegalArgumentException("expected a literal");
	}

	// ---- elements

	private abstract static class Element implements IElement
	{
		List<IElement> kids() { return List.of(); }

		public void accept(IElementVisitor visitor)
		{
			if (visitor.visit(this))
				for (IElement k : kids())
					k.accept(visitor);
			visitor.postVisit(this);
		}
	}

	private static class Block extends Element implements IBlockElement
	{
		final List<IElement> children = new ArrayList<IElement>();
		public List<IElement> getChildren() { return children; }
		List<IElement> kids() { return children; }
	}

	private static class Access extends Element implements IMemberAccessElement
	{
		String member;
		List<String> qualifiers;

		void set(List<String> names)
		{
			member = names.get(names.size() - 1);
			qualifiers = new ArrayList<String>(names.subList(0, names.size() - 1));
		}

		public String getMember() { return member; }
		public List<String> getQualifiers() { return qualifiers; }

		@Override
		public String toString() { return qualifiers.isEmpty() ? member : String.join(".", qualifiers) + "." + member; }
	}

	private static class Assignment extends Access implements IMemberAssignmentElement
	{
		String value;
		public String getValue() { return value; }
	}

	private static class If extends Access implements IIfElement
	{
		String value;
		final List<IElement> children = new ArrayList<IElement>();
		public String getValue() { return value; }
		public List<IElement> getChildren() { return children; }
		List<IElement> kids() { return children; }
	}

	private static class Call extends Access implements IFunctionCallElement
	{
		final List<Argument> args = new ArrayList<Argument>();
		public List<? extends IArgument> getArguments() { return args; }
	}

	private static class Argument implements IFunctionCallElement.IArgument
	{
		Call call;
		String literal;
		public IFunctionCallElement getFunctionCall() { return call; }
		public String getLiteralValue() { return literal; }
	}

	private static class Variable extends Element implements IVariableElement
	{
		String name, type;
		Access initializer;
		public String getName() { return name; }
		public String getType() { return type; }
		public IMemberAccessElement getInitializer() { return initializer; }
	}
}
