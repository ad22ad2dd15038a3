/*
 * Holds shared string constants for FXG element and attribute names, plus arrays and tables that
 * group them.
 */
package com.adobe.thermo.exportfxg;

public interface IFXGTagConstants {

	public static final String FXG_1_0_RichText = "TextGraphic";
	public static final String FXG_1_0_BitmapImage = "BitmapGraphic";
	public static final String layerType_page = "page";
	public static final String FontMap = "FontMap";
	public static final String Map = "Map";
	public static final String postScriptName = "postScriptName";
	
	public static final String a = "a";
	public static final String br = "br";
	public static final String div = "div";
	public static final String format = "format";
	public static final String img = "img";
	public static final String linkNormalFormat = "linkNormalFormat";
	public static final String linkActiveFormat = "linkActiveFormat";
	public static final String linkHoverFormat = "linkHoverFormat";
	public static final String p = "p";
	public static final String span = "span";
	public static final String tab = "tab";
	public static final String tcy = "tcy";

	/**
	 * These arrays reuse the constants above, so changing a constant's value also changes these
	 * lists.
	 */
	public static final String[] fxgTextContentTags = new String[] { br, div,
			p };

	public static final String[] fxg2TextContentTags = new String[] { a,
			div, format, img, linkNormalFormat, linkActiveFormat,
			linkHoverFormat, tab, tcy };

    /**
     * Each row starts with a fully qualified class name at index 0, followed by the property names
     * listed for that class, so a property lookup must skip the first entry of a row.
     */
    public static final String[][] PS_FXG_LEGAL_PROPERTIES = {
        {"spark.primitives.Graphic", "version", "viewWidth", "viewHeight"},
        {"spark.components.Group", "alpha", "blendMode", "visible"},
        {"spark.primitives.BitmapImage", "source", "x", "y", "width", "height", "alpha", "blendMode", "visible"}
    };
    
}
