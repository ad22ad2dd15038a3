// SHIM (owned by helper "art"): the members core's fonts use.
package com.adobe.flexide.fonts;

public class FontMapEntry
{
	private final String f, w, s, ps;
	private String url, range;
	public FontMapEntry(String fontFamily, String fontWeight, String fontStyle, String postScriptName) { f = fontFamily; w = fontWeight; s = fontStyle; ps = postScriptName; }
	public String getFontFamily() { return f; }
	public String getFontWeight() { return w; }
	public String getFontStyle() { return s; }
	public String getPostScriptName() { return ps; }
	public String getURL() { return url; }
	public void setURL(String u) { url = u; }
	public String getUnicodeRange() { return range; }
	public void setUnicodeRange(String r) { range = r; }
	public boolean equals(Object o) { return o instanceof FontMapEntry && java.util.Objects.equals(toString(), o.toString()); }
	public int hashCode() { return toString().hashCode(); }
	public String toString() { return f + " " + w + " " + s + " (" + ps + ")"; }
}
