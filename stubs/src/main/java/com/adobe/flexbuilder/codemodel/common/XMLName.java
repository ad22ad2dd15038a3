// SHIM (compile only): stand-in for the host IDE's XML name; the code helper writes the real one.
package com.adobe.flexbuilder.codemodel.common;

public class XMLName
{
	private final String xmlNamespace;
	private final String name;

	public XMLName(String xmlNamespace, String name)
	{
		this.xmlNamespace = xmlNamespace;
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
}
