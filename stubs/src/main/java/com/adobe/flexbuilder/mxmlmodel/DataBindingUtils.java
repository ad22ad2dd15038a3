// Stand-in for the host IDE's MXML model: data binding expressions ({...}) in values.
package com.adobe.flexbuilder.mxmlmodel;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DataBindingUtils
{
	/** A binding to a list item field: {data.field} (or {data}). */
	private static final Pattern SIMPLE_LIST = Pattern.compile("\\s*\\{\\s*data(\\.[A-Za-z_$][\\w$]*)?\\s*\\}\\s*");
	/** A binding to one dotted reference. */
	private static final Pattern SIMPLE = Pattern.compile("\\s*\\{\\s*([A-Za-z_$][\\w$]*(\\.[A-Za-z_$][\\w$]*)*)\\s*\\}\\s*");

	public static boolean hasBinding(String value)
	{
		if (value == null)
			return false;
		for (int i = value.indexOf('{'); i >= 0; i = value.indexOf('{', i + 1))
			if ((i == 0 || value.charAt(i - 1) != '\\') && value.indexOf('}', i) > 0)
				return true;
		return false;
	}

	public static boolean hasBinding(IMixedContentHost host)
	{
		for (IMixedContentItem i : host.getMixedContentChildren())
			if (i instanceof IStringData ? hasBinding(((IStringData)i).getStringData()) : i instanceof IMixedContentHost && hasBinding((IMixedContentHost)i))
				return true;
		return false;
	}

	/** Whether any property of the item or of its descendants is bound. */
	public static boolean hasBindingRecursive(IMXMLItem item)
	{
		for (IMXMLItem c : item.getChildren())
			if (c instanceof IMXMLProperty && hasBinding(((IMXMLProperty)c).getStringValue()) || c instanceof IStringData && hasBinding(((IStringData)c).getStringData())
				|| hasBindingRecursive(c))
				return true;
		return false;
	}

	public static boolean isSimpleListBinding(String value) { return value != null && SIMPLE_LIST.matcher(value).matches(); }

	/** The reference of a binding {a.b.c}, or null when the value is not one plain reference. */
	public static String getSimpleBindingTarget(String value)
	{
		Matcher m = value == null ? null : SIMPLE.matcher(value);
		return m != null && m.matches() ? m.group(1) : null;
	}
}
