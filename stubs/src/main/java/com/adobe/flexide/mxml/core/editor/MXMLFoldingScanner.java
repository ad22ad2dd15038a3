// Stand-in for the host IDE's MXML folding scanner: every element spanning several lines is a region,
// from the line of its start tag through the line of its end tag, typed by its tag name (namespace from
// the xmlns declarations read so far). Comments, CDATA and processing instructions are skipped.
package com.adobe.flexide.mxml.core.editor;

import com.adobe.flexbuilder.codemodel.common.XMLName;
import com.adobe.flexide.editorcore.ui.folding.FoldingPosition;
import com.adobe.flexide.editorcore.ui.folding.IFoldingType;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;

public class MXMLFoldingScanner
{
	public static class MXMLFoldingType implements IFoldingType
	{
		private final XMLName tagName;

		public MXMLFoldingType(XMLName tagName)
		{
			this.tagName = tagName;
		}

		public XMLName getTagName()
		{
			return tagName;
		}
	}

	private static final Pattern TOKEN = Pattern.compile(
			"<!--.*?-->|<!\\[CDATA\\[.*?]]>|<[?!].*?>|<(/?)([\\w.:-]+)((?:[^>\"']|\"[^\"]*\"|'[^']*')*?)(/?)>", Pattern.DOTALL);
	private static final Pattern XMLNS = Pattern.compile("xmlns(?::([\\w.-]+))?\\s*=\\s*[\"']([^\"']*)[\"']");

	public static List<FoldingPosition> scan(IDocument document) throws BadLocationException
	{
		String text = document.get();
		Map<String, String> namespaces = new HashMap<String, String>();
		Deque<String> openNames = new ArrayDeque<String>();
		Deque<Integer> openOffsets = new ArrayDeque<Integer>();
		List<FoldingPosition> regions = new ArrayList<FoldingPosition>();
		Matcher m = TOKEN.matcher(text);
		while (m.find())
		{
			if (m.group(2) == null)
				continue;
			if (m.group(1).isEmpty())
			{
				Matcher ns = XMLNS.matcher(m.group(3));
				while (ns.find())
					namespaces.put(ns.group(1) == null ? "" : ns.group(1), ns.group(2));
				if (m.group(4).isEmpty())
				{
					openNames.push(m.group(2));
					openOffsets.push(m.start());
				}
				continue;
			}
			while (!openNames.isEmpty())
			{
				int start = openOffsets.pop();
				if (!openNames.pop().equals(m.group(2)))
					continue;
				int first = document.getLineOfOffset(start);
				int last = document.getLineOfOffset(m.end());
				if (last > first)
				{
					String qname = m.group(2);
					int colon = qname.indexOf(':');
					XMLName name = new XMLName(namespaces.get(colon < 0 ? "" : qname.substring(0, colon)), qname.substring(colon + 1));
					int offset = document.getLineOffset(first);
					regions.add(new FoldingPosition(offset, document.getLineOffset(last) + document.getLineLength(last) - offset,
							new MXMLFoldingType(name)));
				}
				break;
			}
		}
		return regions;
	}
}
