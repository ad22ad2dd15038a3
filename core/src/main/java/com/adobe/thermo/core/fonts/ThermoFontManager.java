package com.adobe.thermo.core.fonts;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;

import com.adobe.flexbuilder.designmodel.ModelEditException;
import com.adobe.flexbuilder.mxmlmodel.IMXMLItem;
import com.adobe.flexbuilder.mxmlmodel.IMXMLModel;
import com.adobe.flexbuilder.mxmlmodel.ITag;
import com.adobe.flexbuilder.codemodel.common.XMLName;
import com.adobe.flexbuilder.util.logging.GlobalLog;
import com.adobe.flexide.fonts.FontMapEntry;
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

	/** The font-face rules written by addFontFaceRules. */
	public Set<FontMapEntry> getFontFaceRules()
	{
		Set<FontMapEntry> r = new LinkedHashSet<FontMapEntry>();
		for (IMXMLItem m : tags("FontFace"))
			r.add(entry(m.getTag()));
		return r;
	}

	public void removeAllFontFaceRules()
	{
		remove(tags("FontFace"), null);
	}

	public void setFontResolveHander(IFontResolveHandler handler)
	{
		myResolveHandler = handler;
	}

	/** Puts the fonts the resolve handler found (resolved and embeddable) into the font map. */
	public void writeImportFontData()
	{
		if (myResolveHandler instanceof ThermoFontHandler)
			addToFontMap(((ThermoFontHandler)myResolveHandler).getOutgoingFontMap());
	}
}
