/*
 * Flattens every library of ComponentLibraryManager into string rows for the library panel. It
 * also tells which framework classes count as unskinnable, from a fixed list of qualified names.
 */
package com.adobe.thermo.core.workspace;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The component library panel's data: one row per component of every library (library name,
 * qualified name, friendly name, component name, preview path, categories, skinnable).
 */
public class ComponentsLibraryDataModel
{
	public enum CategoryTag { FLEX, PLACEHOLDERS }

	/** Framework components without a skin. */
	private static final List<String> UNSKINNABLE = Arrays.asList("spark.components.Group", "spark.components.HGroup",
		"spark.components.VGroup", "spark.components.TileGroup", "spark.components.DataGroup", "spark.components.Label",
		"spark.components.RichText", "spark.components.VideoDisplay", "spark.primitives.BitmapImage", "mx.controls.SWFLoader");
	private static final ComponentsLibraryDataModel ourInstance = new ComponentsLibraryDataModel();

	public static ComponentsLibraryDataModel getInstance()
	{
		return ourInstance;
	}

	public List<List<String>> getComponents()
	{
		List<List<String>> rows = new ArrayList<List<String>>();
		for (IComponentLibrary library : ComponentLibraryManager.getInstance().getLibraries())
			for (ILibraryComponent c : library.getComponents())
			{
				// Tags are joined with commas and no spaces using the enum names, e.g.
				// FLEX,PLACEHOLDERS; a component without tags gets an empty string.
				StringBuilder tags = new StringBuilder();
				for (CategoryTag t : c.getCategoryTags())
					tags.append(tags.length() == 0 ? "" : ",").append(t);
				// Columns are fixed by position. A null preview path becomes an empty string, and
				// the skinnable flag becomes the text true or false.
				rows.add(Arrays.asList(library.getName(), c.getQualifiedName(), c.getUIFriendlyName(), c.getComponentName(),
					c.getComponentPreviewPath() == null ? "" : c.getComponentPreviewPath().toString(), tags.toString(), Boolean.toString(c.isSkinnable())));
			}
		return rows;
	}

	public List<CategoryTag> getCategories()
	{
		return Arrays.asList(CategoryTag.values());
	}

	public boolean isUnskinnableComponent(ILibraryComponent component)
	{
		return isUnskinnableComponent(component.getQualifiedName());
	}

	public static boolean isUnskinnableComponent(String qualifiedName)
	{
		// This is an exact, case-sensitive match of the whole qualified name, so subclasses of the
		// listed classes are not matched.
		return UNSKINNABLE.contains(qualifiedName);
	}
}
