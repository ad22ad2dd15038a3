// SHIM (owned by helper "art"): the members core's fonts use.
package com.adobe.flexide.fonts;

public class CoolTypeManager
{
	public static class Face
	{
		public String family, postScriptName, path;
		public boolean bold, italic;
	}
	public static java.util.List<Face> getCatalogue() { return new java.util.ArrayList<Face>(); }
}
