/*
 * Stand-in for the movies' answers to Java's questions (the proxies in com.adobe.thermo.interfaces that
 * return a value), computed as each function's name says from its arguments and from what the movies
 * were told: the shared models and their nodes (type and properties) as Java sent them.
 */
package com.adobe.flexide.playerview;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

public class MovieAnswers
{
	/** The shared models the movies hold: id to type. */
	private static final Map<String, String> ourModels = Collections.synchronizedMap(new HashMap<String, String>());
	/** Their nodes, "modelId nodeId": the class and the properties. */
	private static final Map<String, String> ourTypes = Collections.synchronizedMap(new HashMap<String, String>());
	private static final Map<String, Map<String, Object>> ourProperties = Collections.synchronizedMap(new HashMap<String, Map<String, Object>>());

	/** The answer, as ExternalInterface XML, of the movies to a call from Java. */
	@SuppressWarnings("unchecked")
	public static String answer(String inRequest)
	{
		Element invoke;
		try
		{
			invoke = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(inRequest))).getDocumentElement();
		}
		catch (Exception e)
		{
			throw new IllegalArgumentException(inRequest, e);
		}
		List<Object> a = new ArrayList<Object>();
		for (Node n = invoke.getElementsByTagName("arguments").item(0).getFirstChild(); n != null; n = n.getNextSibling())
			if (n instanceof Element)
				a.add(value((Element)n));
		String key = a.size() > 1 ? a.get(0) + " " + a.get(1) : null;
		switch (invoke.getAttribute("name"))
		{
			case "GenericModelProxyInterface.newSharedModel":
				ourModels.put((String)a.get(0), (String)a.get(1));
				break;
			case "GenericModelProxyInterface.releaseSharedModel":
				ourModels.remove(a.get(0));
				break;
			case "GenericModelProxyInterface.nodeAdded":
				ourTypes.put(key, (String)a.get(2));
				ourProperties.put(key, a.get(7) instanceof Map ? (Map<String, Object>)a.get(7) : new HashMap<String, Object>());
				break;
			case "GenericModelProxyInterface.propertyChanged":
				if (ourProperties.containsKey(key))
					ourProperties.get(key).put((String)a.get(2), a.get(4));
				break;
			case "GenericModelProxyInterface.nodeDeleted":
				ourTypes.remove(key);
				ourProperties.remove(key);
				break;
			case "StatesUIBridge.canEditStates":
				// A document's model is shared (a document is open).
				return ourModels.containsValue("MXMLModel") ? "<true/>" : "<false/>";
			case "NameUtilsInterface.camelToTitleCase":
				return string(titleCase((String)a.get(0)));
			case "NameUtilsInterface.friendlySkinnableComponentName":
			case "NameUtilsInterface.friendlyTypeFileName":
			case "TimelineModelInterface.getTransitionDummyStateName":
				return string(shortName(String.valueOf(a.get(0))));
			case "NameUtilsInterface.friendlySkinPartName":
				return string(titleCase((String)a.get(1)));
			case "NameUtilsInterface.friendlySkinPartFileName":
				return string(titleCase((String)a.get(1)).replace(" ", ""));
			case "NameUtilsInterface.friendlySkinStateName":
				return string(titleCase(String.valueOf(property(a.get(0), "name"))));
			case "NameUtilsInterface.friendlyName":
				return string(property(a.get(0), "id") != null ? (String)property(a.get(0), "id") : typeName(a.get(0)));
			case "NameUtilsInterface.friendlyTypeNameForItem":
				return string(typeName(a.get(0)));
			case "DebugInterface.getTotalMemory":
				if (Boolean.TRUE.equals(a.get(0)))
					System.gc();
				return "<number>" + (Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory()) + "</number>";
			default:
		}
		return "<undefined/>";
	}

	/** A property of the node a movie was sent ({modelId, nodeId}); a value that is no node is its own name. */
	private static Object property(Object inNode, String inName)
	{
		if (!(inNode instanceof Map))
			return "name".equals(inName) ? inNode : null;
		Map<String, Object> p = ourProperties.get(((Map<?, ?>)inNode).get("modelId") + " " + ((Map<?, ?>)inNode).get("nodeId"));
		return p == null ? null : p.get(inName);
	}

	private static String typeName(Object inNode)
	{
		return shortName(inNode instanceof Map ? ourTypes.get(((Map<?, ?>)inNode).get("modelId") + " " + ((Map<?, ?>)inNode).get("nodeId")) : String.valueOf(inNode));
	}

	/** "spark.components.Button" and "spark.components:Button" give "Button". */
	private static String shortName(String inClass)
	{
		return inClass == null ? null : inClass.substring(Math.max(inClass.lastIndexOf('.'), inClass.lastIndexOf(':')) + 1);
	}

	/** "dataGroup" gives "Data Group". */
	private static String titleCase(String inName)
	{
		return inName == null || inName.isEmpty() ? inName : Character.toUpperCase(inName.charAt(0)) + inName.substring(1).replaceAll("(?<=[a-z0-9])(?=[A-Z])", " ");
	}

	private static String string(String s)
	{
		return s == null ? "<null/>" : "<string>" + s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;") + "</string>";
	}

	private static Object value(Element e)
	{
		switch (e.getTagName())
		{
			case "string":
				return e.getTextContent();
			case "number":
				return Double.valueOf(e.getTextContent());
			case "true":
			case "false":
				return Boolean.valueOf(e.getTagName());
			case "object":
			case "array":
				Map<String, Object> m = new LinkedHashMap<String, Object>();
				for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling())
					if (n instanceof Element && ((Element)n).getElementsByTagName("*").getLength() > 0)
						m.put(((Element)n).getAttribute("id"), value((Element)((Element)n).getElementsByTagName("*").item(0)));
				return m;
			default:
				return null;
		}
	}
}
