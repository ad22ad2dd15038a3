// Stand-in for the host IDE's file template tag: a tag name with its prefix and namespace.
package com.adobe.flexide.editorcore.filetemplates;

public class TagInfo
{
	private final String myName, myPrefix, myNamespace;

	public TagInfo(String name, String prefix, String namespace)
	{
		myName = name;
		myPrefix = prefix;
		myNamespace = namespace;
	}

	public String getName() { return myName; }
	public String getPrefix() { return myPrefix; }
	public String getNamespace() { return myNamespace; }

	/** The qualified tag name, e.g. "s:Group". */
	public String getQName()
	{
		return myPrefix == null || myPrefix.isEmpty() ? myName : myPrefix + ":" + myName;
	}

	public String toString()
	{
		return getQName();
	}
}
