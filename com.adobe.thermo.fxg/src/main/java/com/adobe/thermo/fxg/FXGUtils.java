/*
 * Static helpers that map text attribute names between two naming schemes and classify namespaces,
 * tag names and MXML items by exact string match. Each item test first checks that the item is an
 * IComponentInstance and then compares its getAsClass() name with fixed class names.
 */
package com.adobe.thermo.fxg;

import com.adobe.flexbuilder.mxmlmodel.IComponentInstance;
import com.adobe.flexbuilder.mxmlmodel.IMXMLItem;

public class FXGUtils {
	/**
	 * Each row pairs a name with its counterpart: convertTextAttribute1To2 matches on the first
	 * column and convertTextAttribute2To1 matches on the second.
	 */
	private static String[][] TEXT_ATTRIBUTE_1_0_MAP = {
		{"tracking", "trackingRight"},
		{"marginLeft", "paragraphStartIndent"},
		{"marginTop", "paragraphSpaceBefore"},
		{"marginRight", "paragraphEndIndent"},
		{"marginBottom", "paragraphSpaceAfter"},
	};
	/**
	 * Linear scan that returns the first match. For example, "marginLeft" becomes
	 * "paragraphStartIndent", while a name with no row, such as "fontSize", comes back unchanged.
	 */
	public static String convertTextAttribute1To2(String name) {
		for (String[] mapItem : TEXT_ATTRIBUTE_1_0_MAP) {
			if (mapItem[0].equals(name))
				return mapItem[1];
		}
		
		return name;
	}

	public static String convertTextAttribute2To1(String name) {
		for (String[] mapItem : TEXT_ATTRIBUTE_1_0_MAP) {
			if (mapItem[1].equals(name))
				return mapItem[0];
		}
		
		return name;
	}

	/**
	 * Only this exact URI matches. Null returns false, and any variant, such as one with a
	 * trailing slash, also returns false.
	 */
	public static boolean isFXGNamespace(String namespaceURI) {
		if (namespaceURI == null)
			return false;
		
		if (namespaceURI.equals("http://ns.adobe.com/fxg/2008"))
			return true;
		
		return false;
	}

	static public String[] GROUP_ELEMENT_PROPERTIES = {"transform",
		"filters", "mask"};

	public static boolean isGroupElementProperty(String tagName) {
		for (String propertyName : GROUP_ELEMENT_PROPERTIES) {
			if (propertyName.equals(tagName))
				return true;
		}
		
		return false;
	}

	/**
	 * className must not be null, because equals is called on it.
	 */
	public static boolean isFXGCompatibleTextClass(String className) {
		if (className.equals("spark.components.RichText") ||
			className.equals("spark.components.RichEditableText"))
			return true;
		
		return false;
	}

	public static boolean isFXGCompatibleTextItem(IMXMLItem item) {
		if (item instanceof IComponentInstance &&
			isFXGCompatibleTextClass(((IComponentInstance)item).getAsClass()))
			return true;
		
		return false;
	}

	public static boolean isFXGCompatibleImageClass(String className) {
		return (className.equals("spark.primitives.BitmapImage"));
	}

	public static boolean isFXGCompatibleImageItem(IMXMLItem item) {
		if (item instanceof IComponentInstance &&
			isFXGCompatibleImageClass(((IComponentInstance)item).getAsClass()))
			return true;
		
		return false;
	}

	/**
	 * Accepts the BitmapImage class as well as mx.graphics.BitmapFill. getAsClass() must not
	 * return null here, since equals is called on its result.
	 */
	public static boolean isFXGCompatibleBitmapItem(IMXMLItem item) {
		if (item instanceof IComponentInstance &&
			(isFXGCompatibleImageClass(((IComponentInstance)item).getAsClass()) ||
			 ((IComponentInstance)item).getAsClass().equals("mx.graphics.BitmapFill")))
			return true;
		
		return false;
	}
	
}
