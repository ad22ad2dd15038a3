/*
 * Parses XML text with a DOM builder and maps its elements to Java values. parseRequest() checks
 * that the root is a named invoke, then converts each element child of the root's first child
 * element, in order, into Request.arguments. parseValue() converts the root itself. value()
 * recurses through array and object properties. A parse failure, a bad number or an unknown tag
 * becomes a ParseException.
 */
package com.adobe.thermo.core.remoteobject;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads the ExternalInterface XML a movie sends: a request (<invoke name="remote.method"> with its
 * <arguments>) or one value. string gives a String, number a Double, true/false a Boolean, null and
 * undefined null, array a List (by property index), object a Map (by property id).
 */
public class ExternalInterfaceParser
{
	/**
	 * A shared instance; no state is kept between calls.
	 */
	public static final ExternalInterfaceParser instance = new ExternalInterfaceParser();

	/** A request or value that is not ExternalInterface XML. */
	public static class ParseException extends RuntimeException
	{
		private static final long serialVersionUID = 1L;

		public ParseException(String inMessage, Throwable inCause)
		{
			super(inMessage, inCause);
		}
	}

	/** A parsed request: the function's name and the argument values. */
	public static class Request
	{
		public final String name;
		/**
		 * Kept in document order; null entries stand for null or undefined values.
		 */
		public final List<Object> arguments = new ArrayList<Object>();

		Request(String inName)
		{
			name = inName;
		}
	}

	public Request parseRequest(String inXML)
	{
		Element invoke = parse(inXML);
		// A missing name attribute reads as an empty string, so it fails this test as well.
		if (!invoke.getTagName().equals("invoke") || invoke.getAttribute("name").isEmpty())
			throw new ParseException("not an <invoke> with a name: " + inXML, null);
		Request request = new Request(invoke.getAttribute("name"));
		// The first element child is taken as the argument list whatever its tag; with none, the
		// request has no arguments.
		Element arguments = firstElement(invoke);
		for (Node n = arguments == null ? null : arguments.getFirstChild(); n != null; n = n.getNextSibling())
			if (n instanceof Element)
				request.arguments.add(value((Element)n));
		return request;
	}

	public Object parseValue(String inXML)
	{
		return value(parse(inXML));
	}

	private Element parse(String inXML)
	{
		try
		{
			DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
			// DefaultHandler ignores warnings and recoverable errors and throws on fatal ones,
			// which the catch below wraps.
			builder.setErrorHandler(new DefaultHandler());
			return builder.parse(new InputSource(new StringReader(inXML))).getDocumentElement();
		}
		catch (Exception e)
		{
			throw new ParseException("malformed ExternalInterface XML: " + e.getMessage(), e);
		}
	}

	private static Element firstElement(Node inParent)
	{
		for (Node n = inParent.getFirstChild(); n != null; n = n.getNextSibling())
			if (n instanceof Element)
				return (Element)n;
		return null;
	}

	private Object value(Element e)
	{
		switch (e.getTagName())
		{
			case "string":
				// Takes the text of all descendants; an empty element gives "".
				return e.getTextContent();
			case "number":
				try
				{
					// Surrounding whitespace is trimmed, so " 42 " gives 42.0.
					return Double.valueOf(e.getTextContent().trim());
				}
				catch (NumberFormatException x)
				{
					throw new ParseException("not a number: " + e.getTextContent(), x);
				}
			case "true":
				return Boolean.TRUE;
			case "false":
				return Boolean.FALSE;
			case "null":
			case "undefined":
				return null;
			case "array":
			case "object":
				// Both containers are built, and only the one matching the tag is returned.
				List<Object> list = new ArrayList<Object>();
				Map<String, Object> map = new LinkedHashMap<String, Object>();
				for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling())
					if (n instanceof Element)
					{
						String id = ((Element)n).getAttribute("id");
						Element v = firstElement(n);
						// A property without an element child yields null.
						Object item = v == null ? null : value(v);
						// In an object, a repeated id keeps the last value.
						if (e.getTagName().equals("object"))
							map.put(id, item);
						else
						{
							// Array items are placed by their id, with gaps padded with null: ids
							// 0 and 2 give [a, null, c]. A non-numeric id throws
							// NumberFormatException.
							int index = Integer.parseInt(id);
							while (list.size() <= index)
								list.add(null);
							list.set(index, item);
						}
					}
				return e.getTagName().equals("object") ? map : list;
			default:
				throw new ParseException("not an ExternalInterface value: <" + e.getTagName() + ">", null);
		}
	}
}
