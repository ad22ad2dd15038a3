package com.adobe.thermo.core.fonts;

import java.io.IOException;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;

import com.adobe.flexbuilder.designmodel.DesignModelManager;
import com.adobe.flexbuilder.designmodel.ModelEditException;
import com.adobe.flexbuilder.mxmlmodel.IMXMLItem;
import com.adobe.flexbuilder.mxmlmodel.IMXMLModel;
import com.adobe.flexbuilder.mxmlmodel.ITag;
import com.adobe.flexbuilder.codemodel.common.XMLName;
import com.adobe.flexbuilder.util.logging.GlobalLog;
import com.adobe.flexide.fonts.FontMapEntry;
import com.adobe.flexide.fonts.FontResolveHandler;
import com.adobe.flexide.fonts.IFontResolveHandler;
import com.adobe.thermo.models.ThermoProjectPrivateDataManager;
import com.adobe.thermo.core.workspace.WorkspaceManager;

/**
 * The fonts of a project: the font map (the fonts its documents use, kept in the private data as FXG
 * design-time Map tags) and the font-face rules of the fonts a build embeds (FontFace tags there).
 */
public class ThermoFontManager
{
	private final IProject myProject;
	private IFontResolveHandler myResolveHandler;

	public ThermoFontManager(IProject project)
	{
		myProject = project;
	}

	public static boolean canCreateFontManager(IProject project)
	{
		return project != null && project.isAccessible() && project.getFolder("src").exists();
	}

	public ThermoProjectPrivateDataManager getPrivateDataManager()
	{
		return ThermoProjectPrivateDataManager.getInstance();
	}

	private IMXMLModel model() throws CoreException
	{
		return getPrivateDataManager().getPrivateDataModel(myProject);
	}

	private static boolean is(IMXMLItem i, String name)
	{
		return i.getTag() != null && name.equals(i.getTag().getName().getName());
	}

	/** The private data's Map tags of the font map (name "Map") or its tags of the given name. */
	private Set<IMXMLItem> tags(String name)
	{
		Set<IMXMLItem> r = new LinkedHashSet<IMXMLItem>();
		try
		{
			IMXMLItem privateTag = model().getPrivateTag();
			if (privateTag != null)
				for (IMXMLItem c : privateTag.getNonAttributeChildren())
					if (is(c, name))
						r.add(c);
					else if (is(c, "FontMap") && name.equals("Map"))
						for (IMXMLItem m : c.getNonAttributeChildren())
							if (is(m, "Map"))
								r.add(m);
		}
		catch (CoreException e)
		{
			GlobalLog.log("Cannot read the private data of " + myProject.getName(), e);
		}
		return r;
	}

	static FontMapEntry entry(ITag t)
	{
		FontMapEntry e = new FontMapEntry(t.getAttributeStringValue("fontFamily"), t.getAttributeStringValue("fontWeight"),
			t.getAttributeStringValue("fontStyle"), t.getAttributeStringValue("postScriptName"));
		e.setURL(t.getAttributeStringValue("url"));
		e.setUnicodeRange(t.getAttributeStringValue("unicodeRange"));
		return e;
	}

	/** The fonts of the font map. */
	public Set<FontMapEntry> getFontMap()
	{
		Set<FontMapEntry> r = new LinkedHashSet<FontMapEntry>();
		for (IMXMLItem m : tags("Map"))
			r.add(entry(m.getTag()));
		return r;
	}

	private static void write(ITag t, FontMapEntry e)
	{
		t.setAttribute("fontFamily", e.getFontFamily());
		t.setAttribute("fontWeight", e.getFontWeight());
		t.setAttribute("fontStyle", e.getFontStyle());
		t.setAttribute("postScriptName", e.getPostScriptName());
		t.setAttribute("url", e.getURL());
		t.setAttribute("unicodeRange", e.getUnicodeRange());
	}

	/** Adds the fonts the map lacks and saves the private data. */
	public void addToFontMap(Collection<FontMapEntry> entries)
	{
		try
		{
			IMXMLModel model = model();
			boolean changed = false;
			for (FontMapEntry e : entries)
				if (!getFontMap().contains(e))
				{
					write(getPrivateDataManager().getOrCreateFontMap(model).getTag().newChildTag(new XMLName(ThermoProjectPrivateDataManager.DT_NS, "Map"), null, 0), e);
					changed = true;
				}
			if (changed)
				WorkspaceManager.getInstance().saveModelForProjectFile(model);
		}
		catch (CoreException | ModelEditException e)
		{
			GlobalLog.log("Cannot write the font map of " + myProject.getName(), e);
		}
	}

	/** Removes the fonts from the map and saves the private data. */
	public void removeFromFontMap(Collection<FontMapEntry> entries)
	{
		remove(tags("Map"), entries);
	}

	private void remove(Set<IMXMLItem> tags, Collection<FontMapEntry> entries)
	{
		try
		{
			boolean changed = false;
			for (IMXMLItem m : tags)
				if (entries == null || entries.contains(entry(m.getTag())))
				{
					m.remove();
					changed = true;
				}
			if (changed)
				WorkspaceManager.getInstance().saveModelForProjectFile(model());
		}
		catch (CoreException | ModelEditException e)
		{
			GlobalLog.log("Cannot write the private data of " + myProject.getName(), e);
		}
	}

	/** Writes a font-face rule (a FontFace tag of the private data) for each font to embed. */
	public void addFontFaceRules(Set<FontMapEntry> entries)
	{
		try
		{
			IMXMLModel model = model();
			IMXMLItem privateTag = model.getOrCreatePrivateTag();
			for (FontMapEntry e : entries)
				write(privateTag.getTag().newChildTag(new XMLName(ThermoProjectPrivateDataManager.DT_NS, "FontFace"), null, 0), e);
			WorkspaceManager.getInstance().saveModelForProjectFile(model);
		}
		catch (CoreException | ModelEditException e)
		{
			GlobalLog.log("Cannot write the font-face rules of " + myProject.getName(), e);
		}
	}

	public void removeAllFontFaceRules()
	{
		remove(tags("FontFace"), null);
	}

	public void setFontResolveHander(IFontResolveHandler handler)
	{
		myResolveHandler = handler;
	}

	/** Puts the fonts the resolve handler found (resolved and embeddable) into the font map; the throws are its callers' (a font manager with problems). */
	public void writeImportFontData() throws IOException, CoreException, ModelEditException
	{
		if (myResolveHandler instanceof FontResolveHandler)
			addToFontMap(((FontResolveHandler)myResolveHandler).getOutgoingFontMap());
	}

	/** The fonts the project's MXML documents use (inUse), and those with the font map's (all). */
	public void findFonts(Set<FontMapEntry> inUse, Set<FontMapEntry> all)
	{
		for (IFile f : mxmlFiles(myProject))
			FontOperations.collectFonts(read(f).getRoot(), null, null, null, false, inUse);
		all.addAll(inUse);
		all.addAll(getFontMap());
	}

	/** Reports the fonts the library files use, installed or not (PostScript names from the library's font map), to the resolve handler, then writes the found ones. */
	public void resolveLibraryFonts(Set<IFile> libraryFiles, Set<FontMapEntry> libraryFontMap) throws IOException, CoreException, ModelEditException
	{
		Set<FontMapEntry> used = new LinkedHashSet<FontMapEntry>();
		for (IFile f : libraryFiles)
			if ("mxml".equals(f.getFileExtension()))
				FontOperations.collectFonts(read(f).getRoot(), null, null, null, true, used);
		for (FontMapEntry e : used)
		{
			String ps = e.getPostScriptName();
			for (FontMapEntry l : libraryFontMap)
				if (l.getFontFamily() != null && l.getFontFamily().equals(e.getFontFamily()) && java.util.Objects.equals(l.getFontWeight(), e.getFontWeight()) && java.util.Objects.equals(l.getFontStyle(), e.getFontStyle()))
					ps = l.getPostScriptName();
			if (myResolveHandler != null)
				myResolveHandler.addFontReference(e.getFontFamily(), "bold".equals(e.getFontWeight()) ? "bold" : null, "italic".equals(e.getFontStyle()) ? "italic" : null, ps);
		}
		writeImportFontData();
	}

	private static final Pattern FONT_FACE = Pattern.compile("@font-face\\s*\\{([^}]*)\\}");

	/**
	 * Older projects embedded fonts by fx:Style blocks of font-face rules in their documents: the
	 * blocks are removed and their fonts reported to the resolve handler and written to the font map.
	 */
	public void removeStyleBlockFromLegacyProject() throws IOException, CoreException, ModelEditException
	{
		for (IFile f : mxmlFiles(myProject))
		{
			IMXMLModel model = WorkspaceManager.getInstance().getBaseModelForProjectFile(f);
			boolean changed = false;
			for (IMXMLItem style : new java.util.ArrayList<IMXMLItem>(model.getRoot().getNonAttributeChildren()))
			{
				String css = style.getTag() != null && "Style".equals(style.getTag().getName().getName()) ? text(style) : "";
				Matcher m = FONT_FACE.matcher(css);
				boolean found = false;
				while (m.find())
				{
					found = true;
					String family = cssValue(m.group(1), "fontFamily|font-family"), weight = cssValue(m.group(1), "fontWeight|font-weight"), style2 = cssValue(m.group(1), "fontStyle|font-style");
					if (myResolveHandler != null && family != null)
						myResolveHandler.addFontReference(family, "bold".equals(weight) ? "bold" : null, "italic".equals(style2) ? "italic" : null, cssValue(m.group(1), "src.*local"));
				}
				if (found)
				{
					style.remove();
					changed = true;
				}
			}
			if (changed)
				WorkspaceManager.getInstance().saveModelForProjectFile(model);
		}
		writeImportFontData();
	}

	private static String text(IMXMLItem item)
	{
		StringBuilder sb = new StringBuilder();
		for (IMXMLItem c : item.getNonAttributeChildren())
			if (c instanceof com.adobe.flexbuilder.mxmlmodel.IStringData)
				sb.append(((com.adobe.flexbuilder.mxmlmodel.IStringData)c).getStringData());
		return sb.toString();
	}

	private static String cssValue(String rule, String names)
	{
		Matcher m = Pattern.compile("(?:" + names + ")\\s*[:(]\\s*['\"]?([^;'\")]+)").matcher(rule);
		return m.find() ? m.group(1).trim() : null;
	}

	private static IMXMLModel read(IFile f)
	{
		try
		{
			return DesignModelManager.getReadOnlyMXMLModel(f);
		}
		catch (IllegalStateException e)
		{
			GlobalLog.log("Cannot read " + f, e);
			return DesignModelManager.createMXMLModelFromText("<fx:Object xmlns:fx=\"http://ns.adobe.com/mxml/2009\"/>", f.getProject());
		}
	}

	/** The project's MXML documents but the private data. */
	static java.util.List<IFile> mxmlFiles(IProject project)
	{
		java.util.List<IFile> files = new java.util.ArrayList<IFile>();
		try
		{
			project.accept(r -> {
				if (r.getType() == IResource.FILE && "mxml".equals(r.getFileExtension()) && !r.getName().startsWith("PrivateData"))
					files.add((IFile)r);
				return true;
			});
		}
		catch (CoreException e)
		{
			GlobalLog.log("Cannot list the documents of " + project.getName(), e);
		}
		return files;
	}
}
