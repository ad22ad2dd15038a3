// Stand-in for the host IDE code model: PrefixedXMLName, an XMLName that keeps the prefix written in the source.
package com.adobe.flexbuilder.codemodel.common;

public class PrefixedXMLName extends XMLName
{
	private final String prefix;

	public PrefixedXMLName(String prefix, String xmlNamespace, String name)
	{
		super(xmlNamespace, name);
		this.prefix = prefix == null ? "" : prefix;
	}

	public String getPrefix()
	{
		return prefix;
	}

	/** The name as written: "s:Button", or "Button" without a prefix. */
	public String getPrefixedName()
	{
		return prefix.length() == 0 ? getName() : prefix + ":" + getName();
	}
}
