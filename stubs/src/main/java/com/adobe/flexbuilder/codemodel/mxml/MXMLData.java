// Stand-in for the host IDE code model: MXMLData, the tags of an MXML text with their offsets, parsed from the text itself.
package com.adobe.flexbuilder.codemodel.mxml;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MXMLData
{
	private final String text;
	private final List<MXMLTagData> tags = new ArrayList<MXMLTagData>();
	private MXMLTagData root;

	public MXMLData(String text)
	{
		this.text = text;
		parse();
	}

	public String getText()
	{
		return text;
	}

	public MXMLTagData getRootTag()
	{
		return root;
	}

	/** All start tags in document order. */
	public List<MXMLTagData> getTags()
	{
		return tags;
	}

	/**
	 * The tag whose start tag (from '<' to '>') holds the offset; otherwise the innermost element
	 * whose content holds it; null outside the root element.
	 */
	public MXMLTagData findTagContainingOffset(int offset)
	{
		MXMLTagData best = null;
		for (MXMLTagData tag : tags)
		{
			if (offset >= tag.getStart() && offset < tag.getEnd())
				return tag;
			if (offset >= tag.getStart() && offset < tag.getElementEnd())
				best = tag;
		}
		return best;
	}

	private void parse()
	{
		List<MXMLTagData> open = new ArrayList<MXMLTagData>();
		int i = 0, n = text.length();
		while ((i = text.indexOf('<', i)) >= 0)
		{
			if (text.startsWith("<!--", i))
				i = skip(i, "-->");
			else if (text.startsWith("<![CDATA[", i))
				i = skip(i, "]]>");
			else if (text.startsWith("<?", i) || text.startsWith("<!", i))
				i = skip(i, ">");
			else if (text.startsWith("</", i))
			{
				int end = skip(i, ">");
				String name = text.substring(i + 2, end - 1).trim();
				for (int k = open.size() - 1; k >= 0; k--)
				{
					if (open.get(k).getRawName().equals(name))
					{
						open.get(k).setElementEnd(end, i);
						while (open.size() > k)
							open.remove(open.size() - 1);
						break;
					}
				}
				i = end;
			}
			else
			{
				MXMLTagData parent = open.isEmpty() ? null : open.get(open.size() - 1);
				MXMLTagData tag = readStartTag(i, parent);
				if (tag == null)
				{
					i++;
					continue;
				}
				tags.add(tag);
				if (parent == null && root == null)
					root = tag;
				if (parent != null)
					parent.getChildren().add(tag);
				if (!tag.isEmptyTag())
					open.add(tag);
				i = tag.getEnd();
			}
		}
		for (MXMLTagData tag : open)
			tag.setElementEnd(n, n);
		for (MXMLTagData tag : tags)
			tag.resolveNames();
	}

	private int skip(int from, String terminator)
	{
		int e = text.indexOf(terminator, from);
		return e < 0 ? text.length() : e + terminator.length();
	}

	private MXMLTagData readStartTag(int start, MXMLTagData parent)
	{
		int n = text.length();
		int i = start + 1;
		while (i < n && isNameChar(text.charAt(i)))
			i++;
		if (i == start + 1)
			return null;
		String rawName = text.substring(start + 1, i);
		int nameEnd = i;
		List<MXMLTagAttributeData> attrs = new ArrayList<MXMLTagAttributeData>();
		Map<String, String> xmlns = new HashMap<String, String>();
		boolean empty = false;
		while (i < n)
		{
			char c = text.charAt(i);
			if (Character.isWhitespace(c))
				i++;
			else if (c == '>')
			{
				i++;
				break;
			}
			else if (c == '/' && i + 1 < n && text.charAt(i + 1) == '>')
			{
				empty = true;
				i += 2;
				break;
			}
			else if (isNameChar(c))
			{
				int aStart = i;
				while (i < n && isNameChar(text.charAt(i)))
					i++;
				String aName = text.substring(aStart, i);
				while (i < n && Character.isWhitespace(text.charAt(i)))
					i++;
				int vStart = i, vEnd = i;
				String value = "";
				if (i < n && text.charAt(i) == '=')
				{
					i++;
					while (i < n && Character.isWhitespace(text.charAt(i)))
						i++;
					char q = i < n ? text.charAt(i) : 0;
					if (q == '"' || q == '\'')
					{
						int close = text.indexOf(q, i + 1);
						if (close < 0)
							close = n - 1;
						vStart = i + 1;
						vEnd = close;
						value = text.substring(vStart, vEnd);
						i = close + 1;
					}
				}
				attrs.add(new MXMLTagAttributeData(aName, value, aStart, i, vStart, vEnd));
				if (aName.equals("xmlns"))
					xmlns.put("", value);
				else if (aName.startsWith("xmlns:"))
					xmlns.put(aName.substring(6), value);
			}
			else
				i++;
		}
		return new MXMLTagData(rawName, start, nameEnd, i, empty, attrs, xmlns, parent);
	}

	private static boolean isNameChar(char c)
	{
		return Character.isLetterOrDigit(c) || c == ':' || c == '_' || c == '-' || c == '.';
	}
}
