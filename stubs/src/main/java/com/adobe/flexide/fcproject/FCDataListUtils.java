// Stand-in for the host IDE's data list rules of the design tool: which component properties an
// item renderer binds to data columns ({data.column}).
package com.adobe.flexide.fcproject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FCDataListUtils
{
	/** A property of a component class that can show a data column. */
	public static class BindableProperty
	{
		public final String componentQName;
		public final String propertyName;

		public BindableProperty(String componentQName, String propertyName)
		{
			this.componentQName = componentQName;
			this.propertyName = propertyName;
		}
	}

	private static final List<BindableProperty> TEXT = Arrays.asList(new BindableProperty("spark.components.RichText", "text"),
		new BindableProperty("spark.components.Label", "text"), new BindableProperty("spark.components.RichEditableText", "text"));
	private static final List<BindableProperty> IMAGE = Arrays.asList(new BindableProperty("spark.primitives.BitmapImage", "source"),
		new BindableProperty("mx.controls.Image", "source"), new BindableProperty("mx.controls.SWFLoader", "source"));
	private static final Pattern COLUMN = Pattern.compile("^\\s*\\{\\s*data(?:\\.([A-Za-z_$][\\w$]*))?\\s*\\}\\s*$");

	public static List<BindableProperty> getTextualBindableProperties() { return TEXT; }
	public static List<BindableProperty> getImageBindableProperties() { return IMAGE; }

	public static List<BindableProperty> getAllBindableProperties()
	{
		List<BindableProperty> r = new ArrayList<BindableProperty>(TEXT);
		r.addAll(IMAGE);
		return r;
	}

	/** The column of a binding "{data.column}" ("" for "{data}"); null when the value is no such binding. */
	public static String parseColumnBinding(String value)
	{
		Matcher m = COLUMN.matcher(value);
		if (!m.matches())
			return null;
		return m.group(1) == null ? "" : m.group(1);
	}
}
