package com.adobe.thermo.importfxg;

import com.adobe.flexbuilder.codemodel.common.IPropertyConstants;
import com.adobe.flexbuilder.codemodel.common.ITypeConstants;
import com.adobe.flexbuilder.mxmlmodel.IComponentInstance;
import com.adobe.thermo.exportfxg.IFXGTagConstants;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Static lookup tables for FXG tag, property and attribute names, filled once from the constant
 * arrays when the class loads. Also holds range tables used to clamp out-of-range numeric values
 * on import.
 */
public class FXGTags {
	
	// 
	// Methods
	//
	
	public static boolean isFXGClass( String fullyQualifiedClassName )
	{
		return fxgTags.contains( fullyQualifiedClassName );
	}
	
	public static boolean isFXGProperty( String xmlTagName )
	{
		return fxgProperties.contains( xmlTagName );
	}
	
	public static boolean isFXGAttribute( String attributeName )
	{
		// Any FXG 2 attribute, text content or not, also counts as an FXG attribute.
		if ( fxgAttributes.contains( attributeName ) || isFXG2Attribute( attributeName ) )
		{
			return true;
		}else
		{
			return false;
		}
	}
	
	public static boolean isFXG2Attribute( String attributeName )
	{
		if ( fxg2NonTextContentAttributes.contains( attributeName ) || fxg2TextContentAttributes.contains( attributeName ) )
		{
			return true;
		}else
		{
			return false;
		}
	}
	
	public static boolean isFXG2TextContentAttribute ( String attributeName )
	{
		return fxg2TextContentAttributes.contains( attributeName );
	}
	
	public static boolean isFXG2TextContentTag ( String tagName )
	{
		return fxg2TextContentTags.contains( tagName );
	}
	
	public static boolean isFXG2AttributeValue( String attributeName, String attributeValue ) {
		// An attribute with no entry in the value table has no listed values, so every value is
		// rejected.
		Set<String> valueSet =  fxg2AttributeValues.get( attributeName ); 
		if ( valueSet == null ) {
			return false;
		}
		
		return valueSet.contains( attributeValue ) ;
	}
	
	public static boolean isFXGGeometryProperty( String xmlTagName )
	{
		return fxgGeometryProperties.contains( xmlTagName );
	}

	//
	// Data members
	//
	
	private static Set<String> fxgTags = new HashSet<String>();
	private static Set<String> fxgProperties;
	private static Set<String> fxgAttributes;
	private static Set<String> fxg2NonTextContentAttributes;
	private static Set<String> fxg2TextContentAttributes;
	private static Set<String> fxg2TextContentTags;
	private static Map<String, Set<String> > fxg2AttributeValues;
	private static Set<String> fxgGeometryProperties;
	
	private static Map<String, Set<String> > psfxgLegalPropertySet;
	private static Map<String, DoubleRange> legalNumericValues;
	private static Map<String, DoubleRange> legalPercentageValues;
	
	static {
		// The sets collapse duplicate names in the constant arrays.
		for (String s : ITypeConstants.fxgClasses )
		{
			fxgTags.add( s );
		}

		fxgProperties = new HashSet<String>();
		for (String s : IPropertyConstants.fxgProperties )
		{
			fxgProperties.add( s );
		}
		
		fxgAttributes = new HashSet<String>();
		for (String s : IPropertyConstants.fxgAttributes )
		{
			fxgAttributes.add( s );
		}
		
		fxg2NonTextContentAttributes = new HashSet<String>();
		for (String s : IPropertyConstants.fxg2NonTextContentAttributes )
		{
			fxg2NonTextContentAttributes.add( s );
		}
		
		fxg2TextContentAttributes = new HashSet<String>();
		for (String s : IPropertyConstants.fxg2TextContentAttributes )
		{
			fxg2TextContentAttributes.add( s );
		}
		
		fxg2TextContentTags = new HashSet<String>();
		for (String s : IFXGTagConstants.fxg2TextContentTags )
		{
			fxg2TextContentTags.add( s );
		}
		
		fxg2AttributeValues = new HashMap< String, Set<String> >();
		// Each row holds the attribute name first, then its allowed values. A one-element row maps
		// to an empty set, and a repeated attribute name replaces the earlier row's set.
		for ( String [] attrValueList : IPropertyConstants.fxg2AttributeValues )
		{
			//first is attribute, others are value
			Set<String> valueSet =  new HashSet<String>();
			for ( int i = 1; i < attrValueList.length; i++ )
			{
				valueSet.add( attrValueList[i] );
			}
			fxg2AttributeValues.put( attrValueList[0], valueSet );
		}
		
		fxgGeometryProperties = new HashSet<String>();
		for (String s : IPropertyConstants.fxgGeometryProperties )
		{
			fxgGeometryProperties.add( s );
		}
		
		// Note: this is part of the Photoshop FXG extension
		psfxgLegalPropertySet= new HashMap<String, Set<String> >();
		// Same layout: type first, then its legal properties. A repeated type replaces the earlier
		// row.
		for ( String [] propertiesForType : IFXGTagConstants.PS_FXG_LEGAL_PROPERTIES )
		{
			//first is the type, others are its legal properties
			Set<String> propertySet = new HashSet<String>();
			for ( int i = 1; i < propertiesForType.length; i++ )
			{
				propertySet.add( propertiesForType[i] );
			}
			psfxgLegalPropertySet.put( propertiesForType[0], propertySet );
		}

		// The following is used to clamp out-of-range numeric values
		legalNumericValues = new HashMap<String, DoubleRange>();
		
		// A NaN bound means no limit on that side, so radii are only held at 0 or above. This one
		// instance is shared by all the radius keys.
		DoubleRange posRange = new DoubleRange(0, Double.NaN) ;
		legalNumericValues.put ( "radiusX", posRange);
		legalNumericValues.put ( "radiusY",posRange);
		legalNumericValues.put ( "topLeftRadiusX", posRange);
		legalNumericValues.put ( "topLeftRadiusY", posRange);
		legalNumericValues.put ( "topRightRadiusX", posRange);
		legalNumericValues.put ( "topRightRadiusY", posRange);
		legalNumericValues.put ( "bottomLeftRadiusX", posRange);
		legalNumericValues.put ( "bottomLeftRadiusY", posRange);
		legalNumericValues.put ( "bottomRightRadiusX",posRange);
		legalNumericValues.put ( "bottomRightRadiusY", posRange);
		
		// fontSize	Legal: 1.0–720.0
		legalNumericValues.put ( "fontSize", new DoubleRange(1, 720) );
				
		// alpha	Legal: 0.0–1.0	 
		legalNumericValues.put ( "alpha", new DoubleRange(0, 1) );
		
		// backgroundAlpha	Legal: 0.0–1.0	
		legalNumericValues.put ( "backgroundAlpha", new DoubleRange(0, 1) );
		
		// lineHeight	Legal: -720.0–720.0	
		// lineHeight also supports percentage as a numeric suffix. (see legalPercentageValues below)
		legalNumericValues.put ( "lineHeight", new DoubleRange(-720, 720) );
		
		// baselineShift	Legal: -1000.0–1000.0	
		// baselineShift also supports % in numeric suffix
		legalNumericValues.put ( "baselineShift", new DoubleRange(-1000, 1000) );
		
		// trackingLeft	Legal: -1000.0–1000.0	
		// trackingLeft also supports % in numeric suffix
		legalNumericValues.put ( "trackingLeft", new DoubleRange(-1000, 1000) );
		
		// trackingRight	Legal: -1000.0–1000.0	
		// trackingRight also supports % in numeric suffix
		legalNumericValues.put ( "trackingRight", new DoubleRange(-1000, 1000) );
		
		// textIndent	Legal: -1000.0–1000.0	
		legalNumericValues.put ( "textIndent", new DoubleRange(-1000, 1000) );
		
		// paragraphStartIndent	Legal: 0.0–1000.0	
		legalNumericValues.put ( "paragraphStartIndent", new DoubleRange(0, 1000) );
		
		// paragraphEndIndent	Legal: 0.0–1000.0	
		legalNumericValues.put ( "paragraphEndIndent", new DoubleRange(0, 1000) );
		
		// paragraphSpaceBefore	Legal: 0.0–1000.0	
		legalNumericValues.put ( "paragraphSpaceBefore", new DoubleRange(0, 1000) );
		
		// paragraphSpaceAfter	Legal: 0.0–1000.0	
		legalNumericValues.put ( "paragraphSpaceAfter", new DoubleRange(0, 1000) );
		
		// paddingLeft	Legal: 0.0–1000.0	
		legalNumericValues.put ( "paddingLeft", new DoubleRange(0, 1000) );
		
		// paddingRight	Legal: 0.0–1000.0	
		legalNumericValues.put ( "paddingRight", new DoubleRange(0, 1000) );
		
		// paddingTop	Legal: 0.0–1000.0	
		legalNumericValues.put ( "paddingTop", new DoubleRange(0, 1000) );
		
		// paddingBottom	Legal: 0.0–1000.0	
		legalNumericValues.put ( "paddingBottom", new DoubleRange(0, 1000) );
		
		// columnGap	Legal: 0.0–1000.0	
		legalNumericValues.put ( "columnGap", new DoubleRange(0, 1000) );
		
		// columnCount	Legal: 0.0–50.0	
		legalNumericValues.put ( "columnCount", new DoubleRange(0, 50) );
		
		// columnWidth	Legal: 0.0–8000.0	
		legalNumericValues.put ( "columnWidth", new DoubleRange(0, 8000) );
		
		// firstBaselineOffset	Legal: 0.0–1000.0	
		legalNumericValues.put ( "firstBaselineOffset", new DoubleRange(0, 1000) );
		
		// miterLimit	Legal: 1.0–255.0	
		legalNumericValues.put ( "miterLimit", new DoubleRange(1, 255) );
		
		// ratio	Legal: 0.0–1.0	
		legalNumericValues.put ( "ratio", new DoubleRange(0, 1) );
		
		// alphaOffset	Legal: -255.0–255.0	
		legalNumericValues.put ( "alphaOffset", new DoubleRange(-255, 255) );
		
		// blueOffset	Legal: -255.0–255.0	
		legalNumericValues.put ( "blueOffset", new DoubleRange(-255, 255) );
		
		// greenOffset	Legal: -255.0–255.0	
		legalNumericValues.put ( "greenOffset", new DoubleRange(-255, 255) );
		
		// redOffset	Legal: -255.0–255.0	
		legalNumericValues.put ( "redOffset", new DoubleRange(-255, 255) );
		
		// strength	Legal: 0.0–255.0	
		legalNumericValues.put ( "strength", new DoubleRange(0, 255) );
		
		// quality	Legal: 1.0–3.0
		legalNumericValues.put ( "quality", new DoubleRange(1, 3) );
		
		// The following are the legal ranges for values that have a "%" suffix

		legalPercentageValues = new HashMap<String, DoubleRange>();
		
		// lineHeight	Legal    : -1000.0–1000.0 when value has a "%" suffix
		legalPercentageValues.put( "lineHeight", new DoubleRange(-1000, 1000) );
		
		// baselineShift	Legal    : -1000.0–1000.0 when value has a "%" suffix
		legalPercentageValues.put( "baselineShift", new DoubleRange(-1000, 1000) );
		
		// trackingLeft	Legal    : -1000.0–1000.0 when value has a "%" suffix
		legalPercentageValues.put( "trackingLeft", new DoubleRange(-1000, 1000) );
		
		// trackingRight	Legal    : -1000.0–1000.0 when value has a "%" suffix
		legalPercentageValues.put( "trackingRight", new DoubleRange(-1000, 1000) );
	
	}
	
	// Checks whether the propertyName is legal for the item's class in the psfxg property sets.  
	public static boolean isPSFXGAttribute( IComponentInstance item, String propertyName)
	{
		// The lookup key is the item's class as returned by getAsClass(). A class without a row
		// gives false for every property. item must not be null.
		Set<String> tmpProps = psfxgLegalPropertySet.get( item.getAsClass() );
		if ( tmpProps != null)
		{
			if (tmpProps.contains( propertyName ))
			{
				return true;
			}else
			{
				return false;
			}
		}else { 
			return false;
		}
	}
	
	
	// Checks whether the item's class has a psfxg legal property set.  
	public static boolean isPSFXGItem( IComponentInstance item )
	{
		 if ( psfxgLegalPropertySet.get( item.getAsClass() ) != null )
		{
			return true;
		}else { 
			return false;
		}
	}

	// Checks whether the value for the tag attName is legal.  If value is illegal, then a legal value is returned.  Otherwise null is returned.
	// At present the only known illegal values are out of range, either plain or with a percentage "%" suffix.
	public static String fixupIllegalValue(String namespaceURI, String localName, String inStr)
	{
		// Attributes whose namespace is not Defs.NO_NAMESPACE are never fixed up. The test
		// compares references with !=, not equals().
		if (namespaceURI != Defs.NO_NAMESPACE)
		{
			return null;
		}
		
		// Plain numeric values are clamped to their legal range.
		{
			// A value ending in "%" is left to the percentage block below, even for a name that
			// also has a plain range. Because of the trim, "50% " still counts as suffixed. inStr
			// must not be null.
			if ( legalNumericValues.containsKey ( localName ) && !inStr.trim().endsWith ("%") )
			{
				try {
	
					// Double parsing ignores surrounding whitespace. Text that does not parse
					// falls through and ends in null. "NaN" also gives null, since no comparison
					// with NaN is true.
					Double val = new Double(inStr);
	
					DoubleRange r = legalNumericValues.get( localName );  
	
					return checkRange( val,  r);
				}
				catch (NumberFormatException e) {
			
				}
				
			}
		}
		
		
		// Values with a "%" suffix are clamped to their legal percentage range, keeping the suffix.
		{
			if ( legalPercentageValues.containsKey ( localName ) && inStr.trim().endsWith ("%") )
			{
				try {
	
					inStr = inStr.trim();
					// Drops the single trailing "%". For example, "1500%" becomes "1500", which
					// clamps to 1000 for lineHeight and returns "1000%".
					inStr = inStr.substring( 0, inStr.length() -1  );
					
					Double val = new Double(inStr);
	
					DoubleRange r = legalPercentageValues.get( localName );
					
					String temp = checkRange(val, r );
					// A null result stays null, so an in-range percentage still means no fixup.
					if ( temp != null )
					{
						temp = temp + "%";
					}
					
					return temp;
				}
				catch (NumberFormatException e) {
				};
			}
		}
		
		return null;
	}
	
	
	// Returns null when no fixup was performed.
	// Otherwise it returns the new value as a string
	private static String checkRange(Double val, DoubleRange r)
	{
		// Clamped results are whole numbers: the ceiling of the minimum or the floor of the
		// maximum. For example, fontSize 0.5 gives "1" and alpha 3.2 gives "1". A NaN bound
		// disables the check on that side. val must not be null, since it is unboxed here.
		if ( !r.min.isNaN() && val < r.min )
		{
			return Integer.toString((int) Math.ceil( r.min ));
		}
		else if ( !r.max.isNaN() && val > r.max)
		{
			return Integer.toString((int) Math.floor( r.max ));
		}else
		{
			return null;
		}
	}
}
