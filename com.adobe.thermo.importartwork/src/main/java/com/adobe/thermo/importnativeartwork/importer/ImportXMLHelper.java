/*
 * Static helpers over the W3C DOM that importers use to read attributes, numbers, colours and
 * child elements of the artwork XML; none keeps state. getChildElements and its variants all go
 * through getChildElementsArray, which keeps only element nodes and skips the text and comments
 * between them.
 */
package com.adobe.thermo.importnativeartwork.importer;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * DOM helpers for reading the artwork XML.
 */
public class ImportXMLHelper
{
	/**
	 * The attribute's value, "" when the node has no such attribute.
	 */
	public static String getAttribute(Node node, String name)
	{
		// getAttributes is null for nodes other than elements, so such nodes read as having no
		// attribute.
		Node attr = (node.getAttributes() == null) ? null : node.getAttributes().getNamedItem(name);
		return (attr == null) ? "" : attr.getNodeValue();
	}

	/**
	 * The integer value of an attribute, 0 for "".
	 */
	public static int parseInt(String value)
	{
		// " 12 " gives 12 after trimming; a value of spaces only has non-zero length, so it
		// reaches Integer.parseInt as "" and throws NumberFormatException, as any non-numeric
		// value does.
		return value.length() == 0 ? 0 : Integer.parseInt(value.trim());
	}

	/**
	 * The first child element named name, or null.
	 */
	public static Node getFirstChildOfType(Node node, String name)
	{
		// Only direct children are searched, not deeper descendants.
		for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling())
			if (child.getNodeType() == Node.ELEMENT_NODE && child.getNodeName().equals(name))
				return child;
		return null;
	}

	public static List<Node> getChildElementsArray(Element element, String name)
	{
		return getChildElementsArray(element, name, false);
	}

	/**
	 * The child elements named name, in document order; with recursive, all such descendants.
	 */
	public static List<Node> getChildElementsArray(Element element, String name, boolean recursive)
	{
		List<Node> result = new ArrayList<Node>();
		// A null name matches every element. With recursive, each element's descendants are
		// searched whether or not it matched itself, and they follow it in the list, so an outer
		// match comes before its inner matches.
		for (Node child = element.getFirstChild(); child != null; child = child.getNextSibling())
		{
			if (child.getNodeType() != Node.ELEMENT_NODE)
				continue;
			if (name == null || child.getNodeName().equals(name))
				result.add(child);
			if (recursive)
				result.addAll(getChildElementsArray((Element) child, name, true));
		}
		return result;
	}

	public static Iterator<Node> getChildElements(Element element)
	{
		return getChildElementsArray(element, null, false).iterator();
	}

	public static Iterator<Node> getChildElements(Element element, String name)
	{
		return getChildElementsArray(element, name, false).iterator();
	}

	/**
	 * "#rrggbb" from an RGBA colour written in hex ("#RRGGBBAA", "0xRRGGBBAA", or without alpha).
	 */
	public static String rgbaToHexColor(String rgba)
	{
		// Example: "#FF8800CC" loses its "#", is cut to "FF8800" and gives "#ff8800"; "0xABC"
		// becomes "ABC", is padded on the left to "000ABC" and gives "#000abc". Only the first six
		// digits are kept, so any alpha after them is dropped.
		String hex = rgba.trim().replaceFirst("^(#|0x|0X)", "");
		hex = (hex.length() > 6) ? hex.substring(0, 6) : String.format("%6s", hex).replace(' ', '0');
		return "#" + hex.toLowerCase(Locale.ROOT);
	}
}
