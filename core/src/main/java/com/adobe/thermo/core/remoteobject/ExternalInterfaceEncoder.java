/*
 * Builds ExternalInterface XML text by appending to the public result buffer. param() writes one
 * value and recurses through property() for map entries and list items; request() wraps its
 * arguments in an invoke element. encode() and request() each use a fresh encoder. Several param()
 * calls on one instance simply concatenate their outputs.
 */
package com.adobe.thermo.core.remoteobject;

import com.adobe.thermo.core.sharedmodel.SharedModelManager;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Map;

/**
 * Writes Java values as ExternalInterface XML into result: null, true/false, number, array
 * (collections and Java arrays), object (maps, and a shared-model node as its modelId and nodeId),
 * string (enum names, and any other value as its text).
 */
public class ExternalInterfaceEncoder
{
	public final StringBuilder result = new StringBuilder();

	public static String encode(Object inValue)
	{
		return new ExternalInterfaceEncoder().param(inValue).result.toString();
	}

	/** An <invoke> request of the function with these arguments. */
	public static String request(String inName, Object... inArgs)
	{
		ExternalInterfaceEncoder encoder = new ExternalInterfaceEncoder();
		// The returntype attribute asks for the answer to come back as XML.
		encoder.result.append("<invoke name=\"").append(escape(inName)).append("\" returntype=\"xml\"><arguments>");
		for (Object arg : inArgs)
			encoder.param(arg);
		encoder.result.append("</arguments></invoke>");
		return encoder.result.toString();
	}

	public static String escape(String inText)
	{
		// Ampersands are replaced first; doing them later would turn the "&lt;" just written into
		// "&amp;lt;".
		return inText.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&apos;");
	}

	/** 3.0 is written "3". */
	public static String format(double d)
	{
		// Whole values below 1e15 in magnitude print without a fraction: 3.0 gives "3" and -2.0
		// gives "-2", while 2.5 stays "2.5" and 1e15 becomes "1.0E15". NaN fails the rint test and
		// infinity fails the range test, so both go through Double.toString.
		return d == Math.rint(d) && Math.abs(d) < 1e15 ? Long.toString((long)d) : Double.toString(d);
	}

	public ExternalInterfaceEncoder param(Object v)
	{
		String[] shared;
		// The order of the tests matters: a Character is written as a string, and maps,
		// collections and arrays never reach the shared-model lookup, which is tried only for
		// other objects.
		if (v == null)
			result.append("<null/>");
		else if (v instanceof Boolean)
			result.append(((Boolean)v) ? "<true/>" : "<false/>");
		else if (v instanceof Number)
			result.append("<number>").append(format(((Number)v).doubleValue())).append("</number>");
		else if (v instanceof CharSequence || v instanceof Character)
			result.append("<string>").append(escape(v.toString())).append("</string>");
		else if (v instanceof Enum)
			result.append("<string>").append(((Enum<?>)v).name()).append("</string>");
		else if (v instanceof Map)
		{
			result.append("<object>");
			for (Map.Entry<?, ?> e : ((Map<?, ?>)v).entrySet())
				property(String.valueOf(e.getKey()), e.getValue());
			result.append("</object>");
		}
		else if (v instanceof Collection || v.getClass().isArray())
		{
			// Collections are copied with toArray. Java arrays, primitive ones included, are read
			// element by element through reflection, so int[]{4, 5} gives properties 0 and 1
			// holding <number>4</number> and <number>5</number>.
			Object[] items = v instanceof Collection ? ((Collection<?>)v).toArray() : new Object[Array.getLength(v)];
			for (int i = 0; !(v instanceof Collection) && i < items.length; i++)
				items[i] = Array.get(v, i);
			result.append("<array>");
			for (int i = 0; i < items.length; i++)
				property(Integer.toString(i), items[i]);
			result.append("</array>");
		}
		else if ((shared = SharedModelManager.getInstance().findNode(v)) != null)
		{
			result.append("<object>");
			property("modelId", shared[0]);
			property("nodeId", shared[1]);
			result.append("</object>");
		}
		else
			result.append("<string>").append(escape(v.toString())).append("</string>");
		return this;
	}

	private void property(String inId, Object inValue)
	{
		result.append("<property id=\"").append(escape(inId)).append("\">");
		param(inValue);
		result.append("</property>");
	}
}
