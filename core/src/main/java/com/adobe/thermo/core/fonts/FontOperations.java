package com.adobe.thermo.core.fonts;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;

import com.adobe.flexbuilder.mxmlmodel.IComponentInstance;
import com.adobe.flexbuilder.mxmlmodel.IMXMLItem;
import com.adobe.flexide.fonts.CoolTypeManager;
import com.adobe.flexide.fonts.FontMapEntry;

/**
 * Font names between the documents and the installed fonts (family, style names "Regular", "Bold",
 * "Italic", "Bold Italic", PostScript names), the recently used families, and the project's font map
 * as text components use and stop using fonts.
 */
public class FontOperations
{
	private static final int MRU_SIZE = 10;
	private static final LinkedList<String> ourMRU = new LinkedList<String>();

	/** The family a document's fontFamily value names: its first font, as the installed fonts spell it. */
	public static String getFontFamilyName(String swfFamily)
	{
		if (swfFamily == null)
			return null;
		String first = swfFamily.split(",")[0].trim().replaceAll("^['\"]|['\"]$", "");
		for (CoolTypeManager.Face f : CoolTypeManager.getCatalogue())
			if (f.family.equalsIgnoreCase(first))
				return f.family;
		return first.isEmpty() ? null : first;
	}

	/** The one family all values name, or null if they differ or there are none. */
	public static String getCommonFontFamilyName(Collection<String> swfFamilies)
	{
		String common = null;
		for (String s : swfFamilies)
		{
			String f = getFontFamilyName(s);
			if (f == null || common != null && !common.equals(f))
				return null;
			common = f;
		}
		return common;
	}

	private static String styleName(boolean bold, boolean italic)
	{
		return bold ? italic ? "Bold Italic" : "Bold" : italic ? "Italic" : "Regular";
	}

	public static String getStyleName(String family, String weight, String style)
	{
		return styleName("bold".equals(weight), "italic".equals(style));
	}

	public static void addMRUFontFamily(String family)
	{
		synchronized (ourMRU)
		{
			ourMRU.remove(family);
			ourMRU.addFirst(family);
			if (ourMRU.size() > MRU_SIZE)
				ourMRU.removeLast();
		}
	}

	/** The recently used families, latest first. */
	public static List<String> getMRUFontFamilies()
	{
		synchronized (ourMRU)
		{
			return new ArrayList<String>(ourMRU);
		}
	}

	/** The installed families, sorted. */
	public static List<String> getSupportedFontFamilies()
	{
		Set<String> r = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);
		for (CoolTypeManager.Face f : CoolTypeManager.getCatalogue())
			r.add(f.family);
		return new ArrayList<String>(r);
	}

	public static List<String> getSupportedFontStyles(String family)
	{
		Set<String> r = new LinkedHashSet<String>();
		for (CoolTypeManager.Face f : CoolTypeManager.getCatalogue())
			if (f.family.equalsIgnoreCase(family))
				r.add(styleName(f.bold, f.italic));
		return new ArrayList<String>(r);
	}

	private static CoolTypeManager.Face findFace(String family, String styleName)
	{
		for (CoolTypeManager.Face f : CoolTypeManager.getCatalogue())
			if (f.family.equalsIgnoreCase(family) && styleName(f.bold, f.italic).equals(styleName))
				return f;
		return null;
	}

	public static String getPostScriptName(String family, String styleName)
	{
		CoolTypeManager.Face f = findFace(family, styleName);
		return f == null ? null : f.postScriptName;
	}

	/** The installed face of the family and style as a font map entry (with its file), or null. */
	public static FontMapEntry getFontMapEntry(String family, String styleName)
	{
		CoolTypeManager.Face f = findFace(family, styleName);
		if (f == null)
			return null;
		FontMapEntry e = new FontMapEntry(f.family, f.bold ? "bold" : "normal", f.italic ? "italic" : "normal", f.postScriptName);
		e.setURL(f.path);
		return e;
	}

	/** The family of the installed face an entry (family, weight, style) names. */
	public static String getFontFamilyFromMapEntry(FontMapEntry entry)
	{
		String family = getFontFamilyName(entry.getFontFamily());
		FontMapEntry installed = family == null ? null : getFontMapEntry(family, getStyleName(family, entry.getFontWeight(), entry.getFontStyle()));
		return installed != null ? installed.getFontFamily() : family;
	}

	/** The installed fonts the item and its content use, and with uninstalledToo the others too (with no PostScript name). */
	static Set<FontMapEntry> collectFonts(IMXMLItem item, String family, String weight, String style, boolean uninstalledToo, Set<FontMapEntry> into)
	{
		if (item.getTag() != null)
		{
			family = value(item, "fontFamily", family);
			weight = value(item, "fontWeight", weight);
			style = value(item, "fontStyle", style);
		}
		if (family != null)
		{
			String f = getFontFamilyName(family);
			FontMapEntry e = f == null ? null : getFontMapEntry(f, getStyleName(f, weight, style));
			if (e != null)
				into.add(e);
			else if (f != null && uninstalledToo)
				into.add(new FontMapEntry(f, "bold".equals(weight) ? "bold" : "normal", "italic".equals(style) ? "italic" : "normal", null));
		}
		for (IMXMLItem c : item.getNonAttributeChildren())
			collectFonts(c, family, weight, style, uninstalledToo, into);
		return into;
	}

	private static String value(IMXMLItem item, String name, String inherited)
	{
		String v = item.getTag().getAttributeStringValue(name);
		return v != null && !v.startsWith("{") ? v : inherited;
	}

	private static IProject project(IMXMLItem item)
	{
		IFile f = item.getModel().getFile();
		return f == null ? null : f.getProject();
	}

	/** Puts the fonts of the component (and its text content) into the project's font map. */
	public static void embedFontsForComponent(IComponentInstance component)
	{
		IProject p = project(component);
		if (ThermoFontManager.canCreateFontManager(p))
			new ThermoFontManager(p).addToFontMap(collectFonts(component, null, null, null, false, new LinkedHashSet<FontMapEntry>()));
	}

	/** Removes from the project's font map the fonts no MXML document of the project uses any more. */
	public static void cleanStaleFonts(IComponentInstance component)
	{
		IProject p = project(component);
		if (!ThermoFontManager.canCreateFontManager(p))
			return;
		ThermoFontManager fm = new ThermoFontManager(p);
		Set<FontMapEntry> used = new LinkedHashSet<FontMapEntry>();
		fm.findFonts(used, new LinkedHashSet<FontMapEntry>());
		Set<FontMapEntry> stale = fm.getFontMap();
		stale.removeAll(used);
		if (!stale.isEmpty())
			fm.removeFromFontMap(stale);
	}
}
