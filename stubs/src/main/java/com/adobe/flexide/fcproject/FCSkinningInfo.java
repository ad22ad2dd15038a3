// Stand-in for the host IDE's skinning info of the design tool: which components it can skin (the
// standard ones and project classes extending them), which developer components are skinnable
// (project classes extending SkinnableComponent), their skin parts and skin states.
package com.adobe.flexide.fcproject;

import com.adobe.flexbuilder.codemodel.definitions.IClass;
import com.adobe.flexbuilder.codemodel.indices.IClassNameIndex;
import com.adobe.flexbuilder.codemodel.internal.CodeModel;
import com.adobe.flexbuilder.mxmlmodel.ModelUtils;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.core.resources.IProject;

public class FCSkinningInfo
{
	/** A skin part the design tool knows, and whether it suggests making it. */
	public static class CatalystSkinPartInfo extends ModelUtils.SkinPartInfo
	{
		public final boolean suggested;

		public CatalystSkinPartInfo(String name, String type, boolean required, boolean suggested)
		{
			super(name, type, required);
			this.suggested = suggested;
		}
	}

	/** Remembers, per class, whether the design tool can skin it. */
	public static class FCSkinningCache
	{
		private final IProject myProject;
		private final Map<String, Boolean> myCatalystSkinnable = new HashMap<String, Boolean>();

		public FCSkinningCache(IProject project)
		{
			myProject = project;
		}

		public void clear() { myCatalystSkinnable.clear(); }
		public Set<String> getCachedClassnames() { return new LinkedHashSet<String>(myCatalystSkinnable.keySet()); }
	}

	/** Standard skinnable components with their skin states. */
	private static final String[] STANDARD = { "spark.components.Button|up,over,down,disabled",
		"spark.components.ToggleButton|up,over,down,disabled,upAndSelected,overAndSelected,downAndSelected,disabledAndSelected",
		"spark.components.CheckBox|up,over,down,disabled,upAndSelected,overAndSelected,downAndSelected,disabledAndSelected",
		"spark.components.RadioButton|up,over,down,disabled,upAndSelected,overAndSelected,downAndSelected,disabledAndSelected",
		"spark.components.TextInput|normal,disabled", "spark.components.TextArea|normal,disabled", "spark.components.HSlider|normal,disabled",
		"spark.components.VSlider|normal,disabled", "spark.components.HScrollBar|normal,disabled,inactive", "spark.components.VScrollBar|normal,disabled,inactive",
		"spark.components.List|normal,disabled", "spark.components.Scroller|normal,disabled", "spark.components.Panel|normal,disabled,normalWithControlBar,disabledWithControlBar",
		"spark.components.DataGrid|normal,disabled", "spark.components.VideoPlayer|uninitialized,loading,ready,playing,paused,buffering,playbackError,disabled",
		"spark.components.SkinnableContainer|normal,disabled" };
	/** Parts the design tool suggests making for a component. */
	private static final List<String> SUGGESTED = Arrays.asList("labelDisplay", "textDisplay", "thumb", "track", "dataGroup", "contentGroup");
	private static final Pattern SKIN_PART = Pattern.compile("\\[\\s*SkinPart\\s*(\\([^)]*\\))?\\s*\\]\\s*public\\s+var\\s+(\\w+)\\s*:\\s*([\\w.]+)");
	private static final Pattern SKIN_STATE = Pattern.compile("\\[\\s*SkinState\\s*\\(\\s*\"([^\"]+)\"");

	private static String standard(String qname)
	{
		for (String s : STANDARD)
			if (s.startsWith(qname + "|"))
				return s;
		return null;
	}

	public static boolean isWhitelistSkinnableComponent(String qualifiedName)
	{
		return standard(qualifiedName) != null;
	}

	private static IClass findClass(IProject project, String qname)
	{
		if (project == null)
			return null;
		Object p = CodeModel.getInstance().getProjectFor(project);
		return p instanceof IClassNameIndex ? ((IClassNameIndex)p).getByQualifiedName(qname) : null;
	}

	/** The standard skinnable class the class is or extends; null when none. */
	private static String standardAncestor(IProject project, String qname)
	{
		if (standard(qname) != null)
			return qname;
		IClass c = findClass(project, qname);
		if (c != null)
			for (IClass a : c.getAncestry())
				if (standard(a.getQualifiedName()) != null)
					return a.getQualifiedName();
		return null;
	}

	public static boolean isCatalystSkinnableComponent(IProject project, String qname, FCSkinningCache cache)
	{
		Boolean b = cache == null ? null : cache.myCatalystSkinnable.get(qname);
		if (b == null)
		{
			b = standardAncestor(project, qname) != null;
			if (cache != null)
				cache.myCatalystSkinnable.put(qname, b);
		}
		return b;
	}

	/** A project class (not a standard one) extending SkinnableComponent. */
	public static boolean isDeveloperSkinnableComponent(IProject project, String qname, FCSkinningCache cache)
	{
		if (standard(qname) != null)
			return false;
		IClass c = findClass(project, qname);
		return c != null && c.getContainingSourceFilePath() != null && c.isInstanceOf("spark.components.supportClasses.SkinnableComponent");
	}

	/** The parts of the nearest standard class and the [SkinPart] variables of the project classes below it, each suggested or not. */
	public static ModelUtils.SkinPartsInfo getSkinPartsForType(IProject project, String qname, FCSkinningCache cache)
	{
		ModelUtils.SkinPartsInfo r = new ModelUtils.SkinPartsInfo();
		String std = standardAncestor(project, qname);
		if (std != null)
			for (ModelUtils.SkinPartInfo p : ModelUtils.getSkinPartsForType(project, std).parts)
				r.parts.add(new CatalystSkinPartInfo(p.name, p.asClass, p.required, SUGGESTED.contains(p.name)));
		IClass c = findClass(project, qname);
		if (c != null && standard(qname) == null)
			for (IClass a : c.getAncestry()) // the [SkinPart] variables of the project classes below the standard one
			{
				if (standard(a.getQualifiedName()) != null)
					break;
				try
				{
					String src = a.getContainingSourceFilePath() == null ? "" : new String(Files.readAllBytes(Paths.get(a.getContainingSourceFilePath())), StandardCharsets.UTF_8);
					for (Matcher m = SKIN_PART.matcher(src); m.find();)
					{
						Matcher imp = Pattern.compile("import\\s+([\\w.]+\\." + m.group(3) + ")\\s*;").matcher(src);
						r.parts.add(new CatalystSkinPartInfo(m.group(2), imp.find() ? imp.group(1) : m.group(3), m.group(1) != null && m.group(1).matches("(?s).*required\\s*=\\s*\"true\".*"), SUGGESTED.contains(m.group(2))));
					}
				}
				catch (java.io.IOException e)
				{
					// an unreadable source declares no parts
				}
			}
		return r;
	}

	/** A part the design tool can assign: a known part of a component it can skin. */
	public static boolean isCatalystAssignablePart(IProject project, String hostClass, ModelUtils.SkinPartInfo info, FCSkinningCache cache)
	{
		if (!isCatalystSkinnableComponent(project, hostClass, cache))
			return false;
		for (ModelUtils.SkinPartInfo p : getSkinPartsForType(project, hostClass, cache).parts)
			if (p.name.equals(info.name))
				return true;
		return false;
	}

	/** The skin states: a standard class's, or the [SkinState] metadata of a project class and its ancestors; null when unknown. */
	public static List<String> getSkinStatesForType(IProject project, String qname)
	{
		String std = standard(qname);
		if (std != null)
			return new ArrayList<String>(Arrays.asList(std.substring(std.indexOf('|') + 1).split(",")));
		IClass c = findClass(project, qname);
		if (c == null)
			return null;
		Set<String> states = new LinkedHashSet<String>();
		for (IClass a : c.getAncestry())
		{
			String s = standard(a.getQualifiedName());
			if (s != null)
			{
				states.addAll(Arrays.asList(s.substring(s.indexOf('|') + 1).split(",")));
				break;
			}
			String path = a.getContainingSourceFilePath();
			if (path != null)
				try
				{
					Matcher m = SKIN_STATE.matcher(new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8));
					while (m.find())
						states.add(m.group(1));
				}
				catch (java.io.IOException e)
				{
					// an unreadable source declares no states
				}
		}
		return new ArrayList<String>(states);
	}
}
