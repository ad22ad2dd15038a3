// Stand-in for the host IDE's property info of the design tool: what the properties panel and the
// timeline know of an attribute (property, style or event; value type; limits; allowed values).
package com.adobe.flexide.fcproject;

import com.adobe.flexbuilder.codemodel.indices.ITagAttribute;
import com.adobe.flexbuilder.codemodel.indices.ITagEventAttribute;
import com.adobe.flexbuilder.mxmlmodel.IComponentInstance;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class FCPropertiesInfo
{
	/** The attribute's facts as a map (so that it can go to the panels as is). */
	public static class FCPropertyInfo extends HashMap<String, Object>
	{
		public enum PropertyType
		{
			Property, Style, Event
		}

		public void setPropertyType(PropertyType type) { put("propertyType", type); }
		public PropertyType getPropertyType() { return (PropertyType)get("propertyType"); }
		public void setValueType(String type) { put("valueType", type); }
		public String getValueType() { return (String)get("valueType"); }
		public void setName(String name) { put("name", name); }
		public String getName() { return (String)get("name"); }

		public void setMinValue(String value, boolean inclusive)
		{
			put("minValue", value);
			put("minInclusive", inclusive);
		}

		public void setMaxValue(String value, boolean inclusive)
		{
			put("maxValue", value);
			put("maxInclusive", inclusive);
		}

		/** The values the attribute may take. */
		public void setValues(List<String> values) { put("values", values); }
		@SuppressWarnings("unchecked")
		public List<String> getValues() { return (List<String>)get("values"); }
	}

	/** Attributes that are styles (set through the style system rather than as properties). */
	private static final List<String> STYLES = Arrays.asList("color", "fontFamily", "fontSize", "fontWeight", "fontStyle", "textAlign", "textDecoration",
		"lineHeight", "lineThrough", "kerning", "trackingLeft", "trackingRight", "letterSpacing", "verticalAlign", "textAlignLast", "textIndent",
		"paragraphSpaceBefore", "paragraphSpaceAfter", "paragraphStartIndent", "paragraphEndIndent", "direction", "locale", "typographicCase",
		"chromeColor", "baseColor", "symbolColor", "contentBackgroundColor", "contentBackgroundAlpha", "focusColor", "rollOverColor", "selectionColor",
		"skinClass", "paddingLeft", "paddingRight", "paddingTop", "paddingBottom", "borderColor", "borderAlpha", "borderVisible", "borderWeight",
		"cornerRadius", "backgroundColor", "backgroundAlpha", "dropShadowVisible", "fontLookup", "renderingMode", "cffHinting", "tabStops",
		"horizontalScrollPolicy", "verticalScrollPolicy", "alternatingItemColors", "accentColor", "iconPlacement");
	/** Limits of some number attributes: name, min, max. */
	private static final String[] LIMITS = { "alpha", "0", "1", "rotation", "-360", "360", "fontSize", "1", "720", "contentBackgroundAlpha", "0", "1",
		"backgroundAlpha", "0", "1", "borderAlpha", "0", "1" };

	public static void populatePropertyInfo(IComponentInstance item, ITagAttribute attr, FCPropertyInfo info)
	{
		String name = attr.getName();
		info.setName(name);
		info.setValueType(attr.getType());
		info.setPropertyType(attr instanceof ITagEventAttribute ? FCPropertyInfo.PropertyType.Event
			: STYLES.contains(name) ? FCPropertyInfo.PropertyType.Style : FCPropertyInfo.PropertyType.Property);
		for (int i = 0; i < LIMITS.length; i += 3)
			if (LIMITS[i].equals(name))
			{
				info.setMinValue(LIMITS[i + 1], true);
				info.setMaxValue(LIMITS[i + 2], true);
			}
		if ("Boolean".equals(attr.getType()))
			info.setValues(Arrays.asList("true", "false"));
	}
}
