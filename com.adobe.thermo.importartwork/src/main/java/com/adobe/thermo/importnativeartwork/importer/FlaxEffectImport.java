/*
 * Builds filter elements from an imported effects element and writes them back out as XML.
 * importEffects reads the first Effect child and, only for the dropShadow type, has
 * importDropShadow turn its attributes into a DropShadowFilter entry in m_effectList. writeEffects
 * later emits every collected entry inside one filters element. Because the list is shared, calls
 * to importEffects must come before writeEffects, and each call can add one more entry.
 */
package com.adobe.thermo.importnativeartwork.importer;

import com.adobe.flexbuilder.codemodel.common.IMXMLConstants;
import com.adobe.flexbuilder.mxmlmodel.ModelUtils;
import com.adobe.flexide.mxml.core.utils.SimpleXMLWriter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class FlaxEffectImport
{
    /**
     * One output element. The type string becomes the element name and each stored property
     * becomes an attribute of it.
     */
    public class FlaxEffect
    {
        public FlaxEffect(String type)
        {
            m_effectType = type; m_propertyMap = new HashMap<String, String>();
        }

        public String getEffectType() { return m_effectType; }

        /**
         * A repeated key replaces the earlier value, so each attribute appears at most once.
         */
        public void addProperty(String key, String value) { m_propertyMap.put(key, value); }

        /**
         * Attributes come out in HashMap iteration order, not in the order addProperty was called.
         * The element never gets child content.
         */
        public void writeEffect(SimpleXMLWriter xmlWriter) throws IOException
        {
            xmlWriter.startElement(m_effectType);

			// Write properties.
			for (Map.Entry<String, String> entry : m_propertyMap.entrySet())
				xmlWriter.addAttribute(null, entry.getKey(), entry.getValue());

            xmlWriter.endElement();
        }

		String m_effectType;
		Map<String, String> m_propertyMap;
    }

	/**
	 * Fills up in import order and is never cleared, so repeated imports on one instance all end
	 * up in the same filters element.
	 */
	List<FlaxEffect> m_effectList = new ArrayList<FlaxEffect>();

    public void importEffects(Element effectTag)
    {
        // There should be an effects tag with a single effect defined within
        Iterator<Node> effectIter = ImportXMLHelper.getChildElements(effectTag, "Effect");
        // Only the first Effect child is read. Any later siblings are ignored.
        if (effectIter.hasNext())
        {
			// Determine the type of effect.
			Node effect = effectIter.next();
			String effectType = IMXMLConstants.emptyString;
			String attr = ImportXMLHelper.getAttribute(effect, "effectType");
			// An empty attribute leaves effectType empty, which matches no known type, so nothing
			// is imported.
			if (!attr.equals(IMXMLConstants.emptyString))
				effectType = attr;

			// Import according to effect type. Currently, only drop shadow effects are imported.
			if (effectType.equals("dropShadow"))
				importDropShadow(effect);
		}
    }

	/**
	 * Copies only the attributes that are present and not empty. Two values change on the way:
	 * alpha goes from a percentage to a fraction (50 becomes 0.5), and angle becomes the absolute
	 * difference from 180 (45 becomes 135, 270 becomes 90). A non-numeric alpha or angle throws
	 * NumberFormatException, and the effect is then not added.
	 */
	private void importDropShadow(Node effectTag)
	{
		// Create a DropShadowFilter.
		FlaxEffect effect = new FlaxEffect("DropShadowFilter");

		// Inner.
		String attr = ImportXMLHelper.getAttribute(effectTag, "inner");
		if (!attr.equals(IMXMLConstants.emptyString))
			effect.addProperty("inner", attr);

		// Color.
		attr = ImportXMLHelper.getAttribute(effectTag, "color");
		if (!attr.equals(IMXMLConstants.emptyString))
		{
			// Transform to FXG format.
			String color = ImportXMLHelper.rgbaToHexColor(attr);
			effect.addProperty("color", color);
		}

		// Alpha.
		attr = ImportXMLHelper.getAttribute(effectTag, "alpha");
		if (!attr.equals(IMXMLConstants.emptyString))
			effect.addProperty("alpha", ModelUtils.doubleToString(Double.valueOf(attr) / 100.0));

		// Angle.
		attr = ImportXMLHelper.getAttribute(effectTag, "angle");
		if (!attr.equals(IMXMLConstants.emptyString))
		{
			// Swap to FXG value.
			Double angle = Double.parseDouble(attr);
			angle = Math.abs(180.0 - angle);
			effect.addProperty("angle", ModelUtils.doubleToString(angle));
		}

		// Bluriness.
		attr = ImportXMLHelper.getAttribute(effectTag, "blur");
		if (!attr.equals(IMXMLConstants.emptyString))
		{
			// The single blur value is used for both axes.
			effect.addProperty("blurX", attr);
			effect.addProperty("blurY", attr);
		}

		// Distance.
		attr = ImportXMLHelper.getAttribute(effectTag, "distance");
		if (!attr.equals(IMXMLConstants.emptyString))
			effect.addProperty("distance", attr);

		// Add to list.
		m_effectList.add(effect);
	}

	public void writeEffects(SimpleXMLWriter xmlWriter) throws IOException
	{
		Iterator<FlaxEffect> itr = m_effectList.iterator();
		// With an empty list nothing is written, not even an empty filters element.
		if (itr.hasNext())
		{
			xmlWriter.startElement("filters");

			// Write all effects.
			while(itr.hasNext())
			{
				FlaxEffect effect = itr.next();
				effect.writeEffect(xmlWriter);
			}

			xmlWriter.endElement();
		}
	}
}
