// Stand-in for the host IDE code model: MXMLTagData, one MXML start tag with its name, namespace, attributes and offsets.
package com.adobe.flexbuilder.codemodel.mxml;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.adobe.flexbuilder.codemodel.common.PrefixedXMLName;

public class MXMLTagData
{
	private final String rawName;
	private final int start, nameEnd, end;
	private final boolean emptyTag;
	private final List<MXMLTagAttributeData> attributes;
	private final Map<String, String> xmlns;
	private final MXMLTagData parent;
	private final List<MXMLTagData> children = new ArrayList<MXMLTagData>();
	private int elementEnd, contentEnd;
	private PrefixedXMLName xmlName;

	MXMLTagData(String rawName, int start, int nameEnd, int end, boolean emptyTag, List<MXMLTagAttributeData> attributes, Map<String, String> xmlns, MXMLTagData parent)
	{
		this.rawName = rawName;
		this.start = start;
		this.nameEnd = nameEnd;
		this.end = end;
		this.emptyTag = emptyTag;
		this.attributes = attributes;
		this.xmlns = xmlns;
		this.parent = parent;
		this.elementEnd = this.contentEnd = end;
	}

	void setElementEnd(int elementEnd, int contentEnd)
	{
		this.elementEnd = elementEnd;
		this.contentEnd = contentEnd;
	}

	void resolveNames()
	{
		int colon = rawName.indexOf(':');
		String prefix = colon < 0 ? "" : rawName.substring(0, colon);
		xmlName = new PrefixedXMLName(prefix, resolvePrefix(prefix), rawName.substring(colon + 1));
	}

	/** The namespace URI a prefix stands for on this tag ("" for the default namespace). */
	public String resolvePrefix(String prefix)
	{
		for (MXMLTagData t = this; t != null; t = t.parent)
		{
			String uri = t.xmlns.get(prefix);
			if (uri != null)
				return uri;
		}
		return "";
	}

	String getRawName()
	{
		return rawName;
	}

	public PrefixedXMLName getXMLName()
	{
		return xmlName;
	}

	/** Offset of the '<'. */
	public int getStart()
	{
		return start;
	}

	/** Offset just after the tag name. */
	public int getNameEnd()
	{
		return nameEnd;
	}

	/** Offset just after the '>' of the start tag. */
	public int getEnd()
	{
		return end;
	}

	/** Offset just after the end tag (or the start tag when it is empty). */
	public int getElementEnd()
	{
		return elementEnd;
	}

	/** Offset of the end tag's '<': the text between getEnd() and this is the content. */
	public int getContentEnd()
	{
		return contentEnd;
	}

	public boolean isEmptyTag()
	{
		return emptyTag;
	}

	public MXMLTagData getParent()
	{
		return parent;
	}

	public List<MXMLTagData> getChildren()
	{
		return children;
	}

	public MXMLTagAttributeData[] getAttributeDatas()
	{
		return attributes.toArray(new MXMLTagAttributeData[attributes.size()]);
	}

	public String[] getAttributeNames()
	{
		String[] names = new String[attributes.size()];
		for (int i = 0; i < names.length; i++)
			names[i] = attributes.get(i).getName();
		return names;
	}

	public boolean hasAttribute(String name)
	{
		return getTagAttributeData(name) != null;
	}

	public MXMLTagAttributeData getTagAttributeData(String name)
	{
		for (MXMLTagAttributeData a : attributes)
			if (a.getName().equals(name))
				return a;
		return null;
	}

	public String getRawAttributeValue(String name)
	{
		MXMLTagAttributeData a = getTagAttributeData(name);
		return a == null ? null : a.getRawValue();
	}

	@Override
	public String toString()
	{
		return "<" + rawName + ">[" + start + "," + end + "]";
	}
}
