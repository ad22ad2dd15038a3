/*
 * Holds character-level text formatting for imported artwork: bold, italic, kerning, color,
 * several font names, sizes, spacing, position, case, locale and a text metric. Every constructor
 * starts from init's defaults, and the XML constructor then overrides only the attributes that the
 * node actually carries. Accessors expose the values, a few setters change font and baseline data,
 * and equals compares every field except the text metric.
 */
package com.adobe.thermo.importnativeartwork.importer;

import com.adobe.flexbuilder.codemodel.common.IMXMLConstants;
import com.adobe.flexide.fonts.BadFontList;

import org.w3c.dom.Node;

public class FlaxCharacterOptions
{
	/**
	 * Returns one shared instance rather than a new one, so calling a setter on it changes the
	 * defaults for every caller.
	 */
	public static FlaxCharacterOptions getDefaultOptions()
	{
		return s_defaultOptions;
	}
	
	public FlaxCharacterOptions()
	{
		init();
	}

	/**
	 * Field-by-field copy; the text metric object is shared with copyObj, not duplicated.
	 */
	public FlaxCharacterOptions(FlaxCharacterOptions copyObj)
	{
		init(copyObj);
	}
	
	/**
	 * A null node yields plain defaults. Otherwise each attribute is applied only when present, so
	 * a missing attribute keeps its init value.
	 */
	public FlaxCharacterOptions(Node node)
	{    	 
		init ();
		
		if ( node != null )
		{
			String attr = ImportXMLHelper.getAttribute(node, "absoluteTracking");
			// Booleans become true only for a case-insensitive match with IMXMLConstants.TRUE; any
			// other present value gives false. For example, kerning="no" turns the default true
			// into false.
			if ( !attr.equals( IMXMLConstants.emptyString ) )
				m_absoluteTracking = attr.equalsIgnoreCase( IMXMLConstants.TRUE );		
				
			attr = ImportXMLHelper.getAttribute(node, "bold");
			if ( !attr.equals( IMXMLConstants.emptyString ) )
				m_bold = attr.equalsIgnoreCase( IMXMLConstants.TRUE );
			
			attr = ImportXMLHelper.getAttribute(node, "italic");
			if ( !attr.equals( IMXMLConstants.emptyString ) )
				m_italic = attr.equalsIgnoreCase( IMXMLConstants.TRUE );
			
			attr = ImportXMLHelper.getAttribute(node, "kerning");
			if ( !attr.equals( IMXMLConstants.emptyString ) )
				m_kerning = attr.equalsIgnoreCase( IMXMLConstants.TRUE );
				
			// The color attribute is converted by rgbaToHexColor, so m_color holds the converted
			// form, not the raw attribute.
			attr = ImportXMLHelper.getAttribute(node, "color");
			if ( !attr.equals( IMXMLConstants.emptyString ) )
				m_color = ImportXMLHelper.rgbaToHexColor(attr);
				
			 attr = ImportXMLHelper.getAttribute(node, "swfFontName");
			if ( !attr.equals( IMXMLConstants.emptyString ) )
				m_swfFontName = attr;
				
			// if bad font, dont record any font information
			if ((m_swfFontName != null) && BadFontList.isBadFontFamily (m_swfFontName)) {
				// For a bad family, the SWF name is blanked and origFont, fontName, fontFamily and
				// fullFont are not read, so all five font fields keep the init empty value.
				m_swfFontName = IMXMLConstants.emptyString;
			} else {
				attr = ImportXMLHelper.getAttribute(node, "origFont");
				if ( !attr.equals( IMXMLConstants.emptyString ) )
					m_origFontName = attr;
				
				attr = ImportXMLHelper.getAttribute(node, "fontName");
				if ( !attr.equals( IMXMLConstants.emptyString ) )
					m_fontName = attr;
				
				attr = ImportXMLHelper.getAttribute(node, "fontFamily");
				if ( !attr.equals( IMXMLConstants.emptyString ) )
					m_fontFamily = attr;
				
				attr = ImportXMLHelper.getAttribute(node, "fullFont");
				if ( !attr.equals( IMXMLConstants.emptyString ) )
					m_fullFontName = attr;
			}
			
			// Numeric attributes go through ImportXMLHelper.parseInt; how bad input is handled
			// depends on that helper.
			attr = ImportXMLHelper.getAttribute(node, "fontHeight");
			if ( !attr.equals( IMXMLConstants.emptyString ) )
				m_fontHeight = ImportXMLHelper.parseInt( attr );
			
			attr = ImportXMLHelper.getAttribute(node, "lineSpacing");			
			if ( !attr.equals( IMXMLConstants.emptyString ) )
				m_lineSpacing = ImportXMLHelper.parseInt( attr );
			
			// The same "position" attribute feeds two fields: this parsed enum, and the raw string
			// stored at the second read below.
			attr = ImportXMLHelper.getAttribute(node, "position");
			if ( !attr.equals( IMXMLConstants.emptyString ) )
				m_charPosition = FlaxEnums.getCharacterPosition( attr );
			
			attr = ImportXMLHelper.getAttribute(node, "romanRotation");
			if ( !attr.equals( IMXMLConstants.emptyString ) )
				m_romanRotation = attr.equalsIgnoreCase( IMXMLConstants.TRUE );
			
			attr = ImportXMLHelper.getAttribute(node, "tracking");
			if ( !attr.equals( IMXMLConstants.emptyString ) )
				m_tracking = ImportXMLHelper.parseInt( attr );
				
			attr = ImportXMLHelper.getAttribute(node, "underline");
			if ( !attr.equals( IMXMLConstants.emptyString ) )
				m_underline = attr.equalsIgnoreCase( IMXMLConstants.TRUE );
			
			attr = ImportXMLHelper.getAttribute(node, "strikethrough");
			if ( !attr.equals( IMXMLConstants.emptyString ) )
				m_strikethrough = attr.equalsIgnoreCase( IMXMLConstants.TRUE );

			attr = ImportXMLHelper.getAttribute(node, "baselineshift");
			if ( !attr.equals( IMXMLConstants.emptyString ) )
				m_baselineShift = ImportXMLHelper.parseInt( attr );
				
			attr = ImportXMLHelper.getAttribute(node, "locale");
			if ( !attr.equals( IMXMLConstants.emptyString ) )
				m_locale = attr;					

			// Raw copy of "position", returned by getTextPosition.
			attr = ImportXMLHelper.getAttribute(node, "position");
			if (!attr.equals(IMXMLConstants.emptyString))
				m_position = attr;

			attr = ImportXMLHelper.getAttribute(node, "capsOption");
			if ( !attr.equals( IMXMLConstants.emptyString ) )
				m_typeCase = FlaxEnums.getCharacterTypeCase( attr );
								
			// The text metric is always replaced from the TextMetric child whenever a node is
			// given, even when that child is missing.
			Node textMetricTag = ImportXMLHelper.getFirstChildOfType(node, "TextMetric");
			m_textMetric = new FlaxTextMetric(textMetricTag);
		}
	}
	
	/**
	 * Sets every field to a non-null default, which equals and getEmbeddedFontName depend on
	 * because they call methods on the string fields.
	 */
	private void init()
	{
		m_absoluteTracking = false;
		m_bold = false;
		m_italic = false;
		// Kerning defaults to on and the font height to 12, while all other flags start false and
		// all strings start as IMXMLConstants.emptyString.
		m_kerning = true;
		m_color = IMXMLConstants.emptyString;
		m_fontName = IMXMLConstants.emptyString;
		m_fontFamily = IMXMLConstants.emptyString;
		m_fullFontName = IMXMLConstants.emptyString;
		m_swfFontName = IMXMLConstants.emptyString;
		m_origFontName = IMXMLConstants.emptyString;
		m_fontHeight = 12;
		m_lineSpacing = 0;
		m_charPosition = FlaxEnums.CharacterPosition.NORMAL;
		m_romanRotation = false;
		m_tracking = 0;
		m_underline = false;
		m_strikethrough = false;
		m_baselineShift = 0;		
		m_textMetric = new FlaxTextMetric();
		m_locale = IMXMLConstants.emptyString;
		m_position = IMXMLConstants.emptyString;
		m_typeCase = FlaxEnums.CharacterTypeCase.NORMAL;
	}
	
	private void init(FlaxCharacterOptions copyObj)
	{
		m_absoluteTracking = copyObj.m_absoluteTracking;
		m_bold = copyObj.m_bold;
		m_italic = copyObj.m_italic;
		m_kerning = copyObj.m_kerning;
		m_color = copyObj.m_color;
		m_fontName = copyObj.m_fontName;
		m_fontFamily = copyObj.m_fontFamily;
		m_fullFontName = copyObj.m_fullFontName;
		m_swfFontName = copyObj.m_swfFontName;
		m_origFontName = copyObj.m_origFontName;
		m_fontHeight = copyObj.m_fontHeight;
		m_lineSpacing = copyObj.m_lineSpacing;
		m_charPosition = copyObj.m_charPosition;
		m_romanRotation = copyObj.m_romanRotation;
		m_tracking = copyObj.m_tracking;
		m_underline = copyObj.m_underline;
		m_strikethrough = copyObj.m_strikethrough;
		m_baselineShift = copyObj.m_baselineShift;
		m_locale = copyObj.m_locale;
		m_position = copyObj.m_position;
		m_typeCase = copyObj.m_typeCase;
		m_textMetric = copyObj.m_textMetric;
	}
	
	/**
	 * Sets only the SWF and font names; the family, full and original names keep their current
	 * values.
	 */
	public void setDefaultFont()
	{
		m_swfFontName = "Arial";
		m_fontName = "ArialMT";
	}
	
	public boolean isAbsoluteTracking()
	{
		return m_absoluteTracking;
	}
	
	public boolean isBold()
	{
		return m_bold;
	}
	
	public boolean isItalic()
	{
		return m_italic;
	}
	
	public boolean getKerning()
	{
		return m_kerning;
	}
	
	public String getColor()
	{
		return m_color;
	}
	
	/**
	 * Prefers the SWF font name and falls back to the original font name. For example, swf "" and
	 * orig "Myriad" give "Myriad", while swf "Arial" gives "Arial".
	 */
	public String getEmbeddedFontName()
	{
		if ( m_swfFontName.length() > 0 )
			return m_swfFontName;
		return m_origFontName;
	}
	
	public String getFontName()
	{
		return m_fontName;
	}
	
	public String getFontFamily()
	{
		return m_fontFamily;
	}

	public void setFontFamily(String fontFamily)
	{
		this.m_fontFamily = fontFamily;
	}
	public String getFullFontName()
	{
		return m_fullFontName;
	}

	public void setFullFontName(String fullFontName)
	{
		this.m_fullFontName = fullFontName;
	}
	public String getSWFFontName()
	{
		return m_swfFontName;
	}
	
	/**
	 * fontName must not be null, because getEmbeddedFontName calls length() on it and equals calls
	 * equals() on it.
	 */
	public void setSWFFontName(String fontName)
	{
		m_swfFontName = fontName;
	}
	
	public String getOrigFontName()
	{
		return m_origFontName;
	}
	
	public int getFontHeight()
	{
		return m_fontHeight;
	}
	
	public int getLineSpacing()
	{
		return m_lineSpacing;
	}
	
	public FlaxEnums.CharacterPosition getCharPosition()
	{
		return m_charPosition;
	}
	
	public boolean isRomanRotation()
	{
		return m_romanRotation;
	}
	
	public int getTracking()
	{
		return m_tracking;
	}
	
	public FlaxTextMetric getTextMetric()
	{
		return m_textMetric;
	}
	
	public boolean getUnderline()
	{
		return m_underline;
	}
	
	public boolean getStrikethrough()
	{
		return m_strikethrough;
	}
	
	public int getBaselineShift()
	{
		return m_baselineShift;
	}
	
	public void setBaselineShift(int baselineShift)
	{
		m_baselineShift = baselineShift;
	}
	
	public String getLocale()
	{
		return m_locale;
	}

	/**
	 * Returns the raw "position" string, while getCharPosition returns its parsed enum.
	 */
	public String getTextPosition()
	{
		return m_position;
	}
	public FlaxEnums.CharacterTypeCase getCharacterTypeCase()
	{
		return m_typeCase;
	}

	// INTERNAL
	
	private boolean m_absoluteTracking;
	private boolean m_bold;
	private boolean m_italic;
	private boolean m_kerning;
	private String m_color;
	private String m_fontName;
	private String m_fontFamily;
	private String m_fullFontName;
	private String m_swfFontName;
	private String m_origFontName;
	private int m_fontHeight;
	private int m_lineSpacing;
	private FlaxEnums.CharacterPosition m_charPosition;
	private boolean m_romanRotation;
	private int m_tracking;
	private FlaxTextMetric m_textMetric;
	private boolean m_underline;
	private boolean m_strikethrough;
	private int m_baselineShift;
	private String m_locale;
	private String m_position;
	private FlaxEnums.CharacterTypeCase m_typeCase;

	/**
	 * Built during class initialization with the no-argument constructor, so it holds exactly the
	 * init defaults.
	 */
	private static final FlaxCharacterOptions s_defaultOptions = new FlaxCharacterOptions();

	@Override
	public boolean equals(Object obj) {

		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Exact class match, so a subclass instance never equals a FlaxCharacterOptions.
		if (getClass() != obj.getClass())
			return false;

		FlaxCharacterOptions otherObj = (FlaxCharacterOptions) obj;

		// Primitives and enums are compared with ==, strings with equals; m_textMetric is left
		// out, so two objects that differ only in their text metric compare equal.
		if (m_absoluteTracking == otherObj.m_absoluteTracking && m_bold == otherObj.m_bold && m_italic == otherObj.m_italic
				&& m_kerning == otherObj.m_kerning && m_color.equals(otherObj.m_color) && m_fontName.equals(otherObj.m_fontName)
				&& m_fontFamily.equals(otherObj.m_fontFamily) && m_fullFontName.equals(otherObj.m_fullFontName)
				&& m_swfFontName.equals(otherObj.m_swfFontName) && m_origFontName.equals(otherObj.m_origFontName)
				&& m_fontHeight == otherObj.m_fontHeight
				&& m_lineSpacing == otherObj.m_lineSpacing && m_charPosition == otherObj.m_charPosition	&& m_romanRotation == otherObj.m_romanRotation
				&& m_tracking == otherObj.m_tracking && m_underline == otherObj.m_underline && m_strikethrough == otherObj.m_strikethrough
				&& m_baselineShift == otherObj.m_baselineShift && m_locale.equals(otherObj.m_locale) && m_position.equals(otherObj.m_position)
					&& m_typeCase == otherObj.m_typeCase) {

			return true;
		}

		return false;
	}
}
