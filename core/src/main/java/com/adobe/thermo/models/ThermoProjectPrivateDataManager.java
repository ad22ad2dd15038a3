/*
 * Keeps the design tool's per-project private data in one MXML file and merges incoming items into
 * it. getPrivateDataModel makes the file on first use and returns the workspace's shared base
 * model of it. addPrivateDataItems edits that model's private tag, using findMap and
 * getOrCreateFontMap to merge font Map tags by postScriptName. It saves the model once, after
 * every item is copied; a failed edit is rethrown as a CoreException before any save.
 */
package com.adobe.thermo.models;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;

import com.adobe.flexbuilder.designmodel.ModelEditException;
import com.adobe.flexbuilder.mxmlmodel.IMXMLItem;
import com.adobe.flexbuilder.mxmlmodel.IMXMLModel;
import com.adobe.flexbuilder.mxmlmodel.ITag;
import com.adobe.thermo.core.workspace.WorkspaceManager;

/**
 * The project's private data: src/PrivateData.mxml, whose fx:Private tag holds what the design tool
 * keeps about the project (the font map of FXG design-time Map tags, font-face rules, imported data).
 */
public class ThermoProjectPrivateDataManager
{
	public static final String DT_NS = "http://ns.adobe.com/fxg/2008/dt";
	private static final ThermoProjectPrivateDataManager ourInstance = new ThermoProjectPrivateDataManager();

	public static ThermoProjectPrivateDataManager getInstance()
	{
		return ourInstance;
	}

	public IFile getPrivateDataFile(IProject project)
	{
		return project.getFile("src/PrivateData.mxml");
	}

	/** The shared model of the private data file, created (empty) if missing. */
	public IMXMLModel getPrivateDataModel(IProject project) throws CoreException
	{
		IFile file = getPrivateDataFile(project);
		// The file is written with force true and holds only an fx:Object root with an empty
		// fx:Private child, so the returned model always has a private tag to edit.
		if (!file.exists())
			file.create(new ByteArrayInputStream(("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<fx:Object xmlns:fx=\"http://ns.adobe.com/mxml/2009\">\n"
				+ "<fx:Private/>\n</fx:Object>\n").getBytes(StandardCharsets.UTF_8)), true, null);
		return WorkspaceManager.getInstance().getBaseModelForProjectFile(file);
	}

	/**
	 * Copies private data items (of another model) into the project's: Map tags of a FontMap join the
	 * project's FontMap unless it has the font; other tags are appended. The file is saved.
	 */
	public void addPrivateDataItems(IProject project, IMXMLModel source, List<IMXMLItem> items) throws CoreException
	{
		IMXMLModel model = getPrivateDataModel(project);
		try
		{
			IMXMLItem privateTag = model.getOrCreatePrivateTag();
			for (IMXMLItem item : items)
			{
				// Items without a tag are skipped silently.
				if (item.getTag() == null)
					continue;
				// Tags match by local name only, so a FontMap in any namespace is merged rather
				// than copied. Each of its Map children is copied into the project's FontMap
				// unless findMap already finds its postScriptName in the model. A Map without that
				// attribute is always copied, since findMap returns null for a null name. Any
				// other tag is copied whole under fx:Private.
				if (!"FontMap".equals(item.getTag().getName().getName()))
					copy(item, privateTag.getTag());
				else
					for (IMXMLItem map : item.getNonAttributeChildren())
						if (map.getTag() != null && findMap(model, map.getTag().getAttributeStringValue("postScriptName")) == null)
							copy(map, getOrCreateFontMap(model).getTag());
			}
		}
		catch (ModelEditException e)
		{
			// Wrapping the ModelEditException leaves the method before the save, so a failed batch
			// is never written.
			throw new CoreException(org.eclipse.core.runtime.Status.error("Cannot add private data to " + project.getName(), e));
		}
		// Saved once after all items, so a whole batch of copies lands in one write.
		WorkspaceManager.getInstance().saveModelForProjectFile(model);
	}

	/**
	 * Copies an item's tag recursively under parent. The copy keeps the same name and every
	 * attribute except namespace declarations (keys starting with xmlns), then copies each child
	 * element; attribute children and untagged children are dropped.
	 */
	static void copy(IMXMLItem item, ITag parent) throws ModelEditException
	{
		ITag t = parent.newChildTag(item.getTag().getName(), null, 0);
		for (java.util.Map.Entry<String, String> a : item.getTag().getAttributes().entrySet())
			if (!a.getKey().startsWith("xmlns"))
				t.setAttribute(a.getKey(), a.getValue());
		for (IMXMLItem c : item.getNonAttributeChildren())
			if (c.getTag() != null && !c.isAttribute())
				copy(c, t);
	}

	/** The dt:FontMap tag of the private data. */
	public IMXMLItem getOrCreateFontMap(IMXMLModel model) throws ModelEditException
	{
		IMXMLItem privateTag = model.getOrCreatePrivateTag();
		// The first FontMap child by local name wins; a new one in DT_NS is made only when none
		// exists.
		for (IMXMLItem c : privateTag.getNonAttributeChildren())
			if (c.getTag() != null && "FontMap".equals(c.getTag().getName().getName()))
				return c;
		return (IMXMLItem)privateTag.getTag().newChildTag(new com.adobe.flexbuilder.codemodel.common.XMLName(DT_NS, "FontMap"), null, 0);
	}

	/** The font map's Map tag of the font, or null. */
	public IMXMLItem findMap(IMXMLModel model, String postScriptName)
	{
		// getPrivateTag, unlike getOrCreatePrivateTag, makes nothing, so a lookup leaves the model
		// unchanged; with no private tag the result is null.
		IMXMLItem privateTag = model.getPrivateTag();
		// Every FontMap child is searched in document order, and the first Map whose
		// postScriptName equals the given name is returned.
		if (privateTag != null)
			for (IMXMLItem fm : privateTag.getNonAttributeChildren())
				if (fm.getTag() != null && "FontMap".equals(fm.getTag().getName().getName()))
					for (IMXMLItem m : fm.getNonAttributeChildren())
						if (m.getTag() != null && postScriptName != null && postScriptName.equals(m.getTag().getAttributeStringValue("postScriptName")))
							return m;
		return null;
	}
}
