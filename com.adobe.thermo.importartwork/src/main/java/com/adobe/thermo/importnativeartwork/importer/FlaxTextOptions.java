/*
 * Collects settings for a whole text field: width, height and baseline adjustment come from
 * attributes on the text element itself, while direction, orientation, anti-aliasing,
 * selectability, text type, device fonts, alpha and blend mode come from an optional TextOptions
 * child. The XML constructor applies init defaults first and then overrides a setting only when
 * its attribute is non-empty, so absent attributes keep their defaults. A shared default instance
 * is exposed, and equals compares every field exactly.
 */
package com.adobe.thermo.importnativeartwork.importer;

import com.adobe.flexbuilder.codemodel.common.IMXMLConstants;

import org.w3c.dom.Node;

public class FlaxTextOptions
{
	private boolean m_leftToRight;
	private boolean m_vertical;
	private boolean m_baselineAdjust;
	private FlaxEnums.AntiAliasType m_antiAlias;
	private boolean m_selectable;
	private FlaxEnums.TextType m_textType;
	private boolean m_useDeiceFonts;
	private int m_width;
	private int m_height;
	private double m_opacity;
	private FlaxEnums.BlendMode m_blendMode;
	
	/**
	 * Shared by all callers; this class offers only getters, so its values cannot be changed
	 * through it.
	 */
	private static final FlaxTextOptions s_defaultOptions = new FlaxTextOptions();
	
	public static FlaxTextOptions getDefaultOptions()
	{
		return s_defaultOptions;
	}
	
	public FlaxTextOptions()
	{
		init();
	}
	
	public FlaxTextOptions(Node textTag)
	{
		init();
		
		// Boolean attributes are true only when the value matches the TRUE constant ignoring case;
		// any other non-empty value sets false.
		String attr = ImportXMLHelper.getAttribute(textTag, "adjustIllustratorPointTextPosition");
        if (!attr.equals(IMXMLConstants.emptyString))
            m_baselineAdjust = attr.equalsIgnoreCase(IMXMLConstants.TRUE);

        attr = ImportXMLHelper.getAttribute(textTag, "width");
        if (!attr.equals(IMXMLConstants.emptyString))
        	m_width = ImportXMLHelper.parseInt(attr);
        
        attr = ImportXMLHelper.getAttribute(textTag, "height");
        if (!attr.equals(IMXMLConstants.emptyString))
        	m_height = ImportXMLHelper.parseInt(attr);

        Node node = ImportXMLHelper.getFirstChildOfType(textTag, "TextOptions");
        // With no TextOptions child, only width, height and baseline adjustment can differ from
        // the defaults.
        if (node != null)
        {
            attr = ImportXMLHelper.getAttribute(node, "leftToRight");
            if (!attr.equals(IMXMLConstants.emptyString))
            	m_leftToRight = attr.equalsIgnoreCase(IMXMLConstants.TRUE);

            attr = ImportXMLHelper.getAttribute(node, "vertical");
			if (!attr.equals(IMXMLConstants.emptyString))
				m_vertical = attr.equalsIgnoreCase(IMXMLConstants.TRUE);

			attr = ImportXMLHelper.getAttribute(node, "antiAlias");
            if (!attr.equals(IMXMLConstants.emptyString))
            	m_antiAlias = FlaxEnums.getAntiAliasType(attr);

            attr = ImportXMLHelper.getAttribute(node, "selectable");
            if (!attr.equals(IMXMLConstants.emptyString))
				m_selectable = attr.equalsIgnoreCase(IMXMLConstants.TRUE);

            attr = ImportXMLHelper.getAttribute(node, "type");
            if (!attr.equals(IMXMLConstants.emptyString))
            	m_textType = FlaxEnums.getTextType(attr);

            attr = ImportXMLHelper.getAttribute(node, "useDeviceFonts");
            if (!attr.equals(IMXMLConstants.emptyString))
				m_useDeiceFonts = attr.equalsIgnoreCase(IMXMLConstants.TRUE);
            
            attr = ImportXMLHelper.getAttribute(node, "alpha");
            if (!attr.equals(IMXMLConstants.emptyString))
                m_opacity = ImportXMLHelper.parseInt(attr) / 100.0;
            
            attr = ImportXMLHelper.getAttribute(node, "blendMode");
            if (!attr.equals(IMXMLConstants.emptyString))
                m_blendMode = FlaxEnums.getBlendMode(attr);
        }
	}
	
	private void init()
	{
		// Defaults: left-to-right, horizontal, readability anti-aliasing, static, non-selectable,
		// no device fonts, zero size, full opacity and normal blend mode.
		m_baselineAdjust = false;
		m_leftToRight = true;
		m_vertical = false;
		m_antiAlias = FlaxEnums.AntiAliasType.READABILITY;
		m_selectable = false;
		m_textType = FlaxEnums.TextType.STATIC;
		m_useDeiceFonts = false;
		m_width = 0;
		m_height = 0;
		m_opacity = 1.0;
		m_blendMode = FlaxEnums.BlendMode.NORMAL;
	}

	public boolean isLeftToRight()
	{
		return m_leftToRight;
	}

	public boolean isVertical()
	{
		return m_vertical;
	}
	
	public boolean isBaselineAdjust()
	{
		return m_baselineAdjust;
	}

	public FlaxEnums.AntiAliasType getAntiAlias()
	{
		return m_antiAlias;
	}

	public boolean isSelectable()
	{
		return m_selectable;
	}

	public FlaxEnums.TextType getTextType()
	{
		return m_textType;
	}

	public boolean isUseDeiceFonts()
	{
		return m_useDeiceFonts;
	}
	
	public int getWidth()
	{
		return m_width;
	}
	
	public int getHeight()
	{
		return m_height;
	}
	
	public double getOpacity()
	{
		return m_opacity;
	}
	
	public FlaxEnums.BlendMode getBlendMode()
	{
		return m_blendMode;
	}
	
	@Override
	public boolean equals(Object obj)
	{
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		FlaxTextOptions otherObj = (FlaxTextOptions) obj;
		if (m_leftToRight == otherObj.m_leftToRight &&
			m_vertical == otherObj.m_vertical &&
			m_baselineAdjust == otherObj.m_baselineAdjust &&
			m_antiAlias == otherObj.m_antiAlias &&
			m_selectable == otherObj.m_selectable &&
			m_textType == otherObj.m_textType &&
			m_useDeiceFonts == otherObj.m_useDeiceFonts &&
			m_width == otherObj.m_width &&
			m_height == otherObj.m_height &&
			m_opacity == otherObj.m_opacity &&
			m_blendMode == otherObj.m_blendMode)
			return true;
		else
			return false;
	}
}
