/*
 * Stand-in for the host IDE's project model (plain and working; called members only).
 */
package com.adobe.flexbuilder.project.internal;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Parameters of a new-file template. A template names a parameter as ${name}, name being the
 * last segment of the parameter's id; a value is written as its toString().
 */
public class FlexFileTemplatesParameterTable
{
	private static final String PREFIX = "com.adobe.flexbuilder.project.filetemplates.parameters.";
	private final Map<String, Object> values = new LinkedHashMap<String, Object>();

	public void setAttributeValue(String id, Object value)
	{
		values.put(id.startsWith(PREFIX) ? id.substring(PREFIX.length()) : id, value);
	}

	public String fill(String template)
	{
		for (Map.Entry<String, Object> e : values.entrySet())
			template = template.replace("${" + e.getKey() + "}", String.valueOf(e.getValue()));
		return template;
	}

	public static String template(String templateId)
	{
		if (templateId.endsWith(".new_mxml_component"))
			return "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<${container_tag}${wizard_attributes}>\n</${container_tag}>\n";
		throw new IllegalArgumentException("No file template " + templateId);
	}
}
