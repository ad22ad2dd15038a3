// Stand-in for the host IDE's SimpleXMLWriter: a streaming XML writer with namespace prefixes,
// indentation and the text ranges of each written tag.
package com.adobe.flexide.mxml.core.utils;

import com.adobe.flexbuilder.designmodel.Range;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class SimpleXMLWriter
{
	/**
	 * FXG_TO_MXML escapes the binding braces of MXML in attributes and text; MXML_TO_FXG drops
	 * those escapes.
	 */
	public enum EscapingPolicy
	{
		MXML_TO_FXG,
		FXG_TO_MXML
	}

	public static class TagRanges
	{
		public Range openRange;
		public Range closeRange;
	}

	private static class Element
	{
		String prefix;
		String name;
		Map<String, String> prefixes = new HashMap<String, String>();
		Map<String, String> pendingNamespaces = new LinkedHashMap<String, String>();
		StringBuilder attributes = new StringBuilder();
		boolean openWritten;
		boolean hasChildElements;
		int openFirst;
		int openLast;
	}

	private final EscapingPolicy policy;
	private final int startingColumn;
	private final StringBuilder out = new StringBuilder();
	private final List<Element> stack = new ArrayList<Element>();
	private final Map<String, String> rootPrefixes = new HashMap<String, String>();
	private Map<String, String> nextNamespaces = new LinkedHashMap<String, String>();
	private boolean generateWhitespace = true;

	public SimpleXMLWriter(EscapingPolicy policy)
	{
		this(policy, 0);
	}

	public SimpleXMLWriter(EscapingPolicy policy, int startingColumn)
	{
		this.policy = policy;
		this.startingColumn = startingColumn;
	}

	/** Declares the namespace on the next element started, or on the open one if none is started yet. */
	public void defineNamespace(String prefix, String namespace)
	{
		Element current = current();
		if (current != null && !current.openWritten)
		{
			current.pendingNamespaces.put(prefix, namespace);
			current.prefixes.put(namespace, prefix);
		}
		else
			nextNamespaces.put(prefix, namespace);
	}

	/** Binds a prefix already declared by the surrounding document: it is used but not declared. */
	public void defineInheritedNamespace(String prefix, String namespace)
	{
		Element current = current();
		if (current != null)
			current.prefixes.put(namespace, prefix);
		else
			rootPrefixes.put(namespace, prefix);
	}

	public void startElement(String namespace, String name) throws IOException
	{
		Element parent = current();
		if (parent != null)
		{
			flushOpenTag(parent);
			parent.hasChildElements = true;
		}
		Element element = new Element();
		element.pendingNamespaces.putAll(nextNamespaces);
		for (Map.Entry<String, String> ns : nextNamespaces.entrySet())
			element.prefixes.put(ns.getValue(), ns.getKey());
		nextNamespaces = new LinkedHashMap<String, String>();
		element.name = name;
		stack.add(element);
		element.prefix = prefixFor(namespace);
		if (generateWhitespace && (parent != null || out.length() > 0))
			newLine(stack.size() - 1);
	}

	/** Starts an element in the namespace (with the prefix) of the open element. */
	public void startElement(String name) throws IOException
	{
		String prefix = current() == null ? null : current().prefix;
		startElement(null, name);
		current().prefix = prefix;
	}

	public void addAttribute(String namespace, String name, String value) throws IOException
	{
		Element element = current();
		String prefix = prefixFor(namespace);
		String qname = (prefix != null && prefix.length() > 0 ? prefix + ":" : "") + name;
		// A tag holds each attribute once: the first value written stays.
		if ((" " + element.attributes).contains(" " + qname + "=\""))
			return;
		element.attributes.append(' ').append(qname).append("=\"").append(escape(value, true)).append('"');
	}

	public void addCharacters(String text) throws IOException
	{
		addCharacters(text, true);
	}

	public void addCharacters(String text, boolean escape) throws IOException
	{
		Element element = current();
		if (element != null)
			flushOpenTag(element);
		out.append(escape ? escape(text, false) : text);
	}

	public TagRanges endElement() throws IOException
	{
		return endElement(false);
	}

	/**
	 * Closes the current element. An element without content is written as an empty tag unless
	 * forceCloseTag asks for an explicit close tag.
	 */
	public TagRanges endElement(boolean forceCloseTag) throws IOException
	{
		Element element = stack.get(stack.size() - 1);
		TagRanges ranges = new TagRanges();
		if (!element.openWritten && !forceCloseTag)
		{
			writeOpenTag(element, "/>");
			stack.remove(stack.size() - 1);
			ranges.openRange = new Range(element.openFirst, element.openLast);
			ranges.closeRange = new Range(out.length(), out.length() - 1);
			return ranges;
		}
		flushOpenTag(element);
		if (generateWhitespace && element.hasChildElements)
			newLine(stack.size() - 1);
		int closeFirst = out.length();
		out.append("</").append(qualified(element.prefix, element.name)).append('>');
		stack.remove(stack.size() - 1);
		ranges.openRange = new Range(element.openFirst, element.openLast);
		ranges.closeRange = new Range(closeFirst, out.length() - 1);
		return ranges;
	}

	public void setGenerateWhitespace(boolean generateWhitespace)
	{
		this.generateWhitespace = generateWhitespace;
	}

	public boolean getGenerateWhitespace()
	{
		return generateWhitespace;
	}

	/** Ends every element still open. */
	public void close() throws IOException
	{
		while (!stack.isEmpty())
			endElement();
	}

	public StringBuilder getStringBuilder()
	{
		return out;
	}

	public String getResultString()
	{
		return out.toString();
	}

	public byte[] getResultUTF8()
	{
		return out.toString().getBytes(StandardCharsets.UTF_8);
	}

	private Element current()
	{
		return stack.isEmpty() ? null : stack.get(stack.size() - 1);
	}

	private String prefixFor(String namespace)
	{
		if (namespace == null || namespace.length() == 0)
			return null;
		for (int i = stack.size() - 1; i >= 0; i--)
		{
			String prefix = stack.get(i).prefixes.get(namespace);
			if (prefix != null)
				return prefix;
		}
		String prefix = rootPrefixes.get(namespace);
		if (prefix == null)
			throw new IllegalStateException("No prefix defined for namespace " + namespace);
		return prefix;
	}

	private void flushOpenTag(Element element)
	{
		if (!element.openWritten)
			writeOpenTag(element, ">");
	}

	private void writeOpenTag(Element element, String end)
	{
		element.openWritten = true;
		element.openFirst = out.length();
		out.append('<').append(qualified(element.prefix, element.name));
		for (Map.Entry<String, String> ns : element.pendingNamespaces.entrySet())
		{
			out.append(" xmlns").append(ns.getKey().length() > 0 ? ":" + ns.getKey() : "");
			out.append("=\"").append(escape(ns.getValue(), true)).append('"');
		}
		out.append(element.attributes).append(end);
		element.openLast = out.length() - 1;
	}

	private void newLine(int depth)
	{
		out.append('\n');
		for (int i = 0; i < startingColumn; i++)
			out.append(' ');
		for (int i = 0; i < depth; i++)
			out.append('\t');
	}

	private static String qualified(String prefix, String name)
	{
		return prefix == null || prefix.length() == 0 ? name : prefix + ":" + name;
	}

	private String escape(String text, boolean attribute)
	{
		if (text == null)
			return "";
		StringBuilder b = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++)
		{
			char c = text.charAt(i);
			if (policy == EscapingPolicy.MXML_TO_FXG && c == '\\' && i + 1 < text.length()
					&& (text.charAt(i + 1) == '{' || text.charAt(i + 1) == '}'))
				continue;
			switch (c)
			{
			case '&': b.append("&amp;"); break;
			case '<': b.append("&lt;"); break;
			case '>': b.append("&gt;"); break;
			case '"': b.append(attribute ? "&quot;" : "\""); break;
			case '{':
			case '}':
				if (policy == EscapingPolicy.FXG_TO_MXML)
					b.append('\\');
				b.append(c);
				break;
			default: b.append(c);
			}
		}
		return b.toString();
	}
}
