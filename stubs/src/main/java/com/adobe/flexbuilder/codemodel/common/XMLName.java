// Stand-in for the host IDE code model: XMLName, a tag or attribute name as namespace URI plus local name.
package com.adobe.flexbuilder.codemodel.common;

import java.util.Objects;

public class XMLName
{
	private final String xmlNamespace;
	private final String name;

	public XMLName(String xmlNamespace, String name)
	{
		this.xmlNamespace = xmlNamespace == null ? "" : xmlNamespace;
		this.name = name;
	}

	public String getXmlNamespace()
	{
		return xmlNamespace;
	}

	public String getName()
	{
		return name;
	}

	@Override
	public boolean equals(Object o)
	{
		return o instanceof XMLName && xmlNamespace.equals(((XMLName)o).xmlNamespace) && Objects.equals(name, ((XMLName)o).name);
	}

	@Override
	public int hashCode()
	{
		return xmlNamespace.hashCode() * 31 + Objects.hashCode(name);
	}

	@Override
	public String toString()
	{
		return xmlNamespace.length() == 0 ? name : "{" + xmlNamespace + "}" + name;
	}
}
