/*
 * Stand-in for the host IDE's private data parser (fonts): reads the font map (FontMap/Map elements
 * of the FXG design-time namespace) of a project's private data file.
 */
package com.adobe.flexide.fonts;

import java.util.HashSet;
import java.util.Set;

import javax.xml.parsers.SAXParserFactory;

import org.eclipse.core.runtime.IPath;
import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

public class PrivateDataParser extends DefaultHandler
{
	private static final String DT_NAMESPACE = "http://ns.adobe.com/fxg/2008/dt";

	public Set<FontMapEntry> fontMap = new HashSet<FontMapEntry>();
	private int fontMapDepth;

	public void doXMLParse(IPath path) throws Exception
	{
		SAXParserFactory factory = SAXParserFactory.newInstance();
		factory.setNamespaceAware(true);
		factory.newSAXParser().parse(path.toFile(), this);
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes)
	{
		if (DT_NAMESPACE.equals(uri) && "FontMap".equals(localName))
			fontMapDepth++;
		else if (fontMapDepth > 0 && DT_NAMESPACE.equals(uri) && "Map".equals(localName))
			fontMap.add(new FontMapEntry(attributes.getValue("fontFamily"), attributes.getValue("fontWeight"),
					attributes.getValue("fontStyle"), attributes.getValue("postScriptName")));
	}

	@Override
	public void endElement(String uri, String localName, String qName)
	{
		if (DT_NAMESPACE.equals(uri) && "FontMap".equals(localName))
			fontMapDepth--;
	}
}
