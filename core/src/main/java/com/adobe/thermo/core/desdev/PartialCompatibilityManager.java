/*
 * Decides, per file, whether an MXML document can be edited in the design tool by walking its
 * model tree. The public entry points differ in whether they recurse. A null seen set checks only
 * a document's own tags, while a fresh set makes checkFile follow each component's definition file
 * and also records visited files to stop cycles. Results are cached per file by modification stamp
 * and recursion mode, and refresh drops them all. The isDeveloper methods apply the same check to
 * list skins and item renderers.
 */
package com.adobe.thermo.core.desdev;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;

import com.adobe.flexbuilder.designmodel.DesignModelManager;
import com.adobe.flexbuilder.designmodel.IDesignModelContext;
import com.adobe.flexbuilder.mxmlmodel.IComponentInstance;
import com.adobe.flexbuilder.mxmlmodel.IMXMLItem;
import com.adobe.flexbuilder.mxmlmodel.IMXMLModel;
import com.adobe.flexbuilder.mxmlmodel.ModelUtils;
import com.adobe.flexbuilder.util.logging.GlobalLog;

/**
 * Tells the project's documents the design tool can edit from those a developer wrote: a document is
 * incompatible when it uses a class written in ActionScript in the project or includes script code from
 * a file (recursively: or uses a project component that is incompatible). Framework classes are compatible.
 */
public class PartialCompatibilityManager
{
	public enum IsCompatibleResult { COMPATIBLE, INCOMPATIBLE }

	private final IProject myProject;
	/** Results by file, with the file's modification stamp they were computed for. */
	private final Map<IFile, long[]> myCache = new HashMap<IFile, long[]>();

	public PartialCompatibilityManager(IProject project)
	{
		myProject = project;
	}

	/** Forgets every result (after files came into the project). */
	public synchronized void refresh()
	{
		myCache.clear();
	}

	/** The model's own tags and scripts (not the components it uses). */
	public IsCompatibleResult isCompatible(IMXMLModel model)
	{
		// A null seen set means component definitions are checked only for being ActionScript, not
		// read.
		return check(model, null);
	}

	/** Whether the file can be designed; files other than ActionScript and MXML always can. */
	public boolean isCompatible(IFile file)
	{
		return checkFile(file, null) == IsCompatibleResult.COMPATIBLE;
	}

	/** The file and, recursively, the project components it uses. */
	public IsCompatibleResult isCompatibleRecurse(IFile file)
	{
		// A fresh set turns on recursion and records every MXML file visited during this one
		// check.
		return checkFile(file, new HashSet<IFile>());
	}

	/** The class by its qualified name: its project file with the components it uses, or a framework class. */
	public IsCompatibleResult isCompatible(String qualifiedClassName)
	{
		// Tries src/ before the project root, and .mxml, .fxg and .as in that order; the first
		// existing file wins. For "a.b.C" the first candidate is "src/a/b/C.mxml". If no file is
		// found, the class counts as a framework class and is compatible.
		IFile file = null;
		for (String dir : new String[] { "src/", "" })
			for (String ext : new String[] { ".mxml", ".fxg", ".as" })
				if (file == null && myProject.getFile(dir + qualifiedClassName.replace('.', '/') + ext).exists())
					file = myProject.getFile(dir + qualifiedClassName.replace('.', '/') + ext);
		// An .fxg file found here is compatible, because checkFile reads only MXML; a found .as
		// file is incompatible.
		return file == null ? IsCompatibleResult.COMPATIBLE : checkFile(file, new HashSet<IFile>());
	}

	/** The class of the item (its definition, not the item's document). */
	public IsCompatibleResult isDefinitionCompatible(IComponentInstance item)
	{
		IFile file = ModelUtils.getDefinitionFile(item.getModel().getContext(), item.getAsClass());
		return file == null ? IsCompatibleResult.COMPATIBLE : checkFile(file, new HashSet<IFile>());
	}

	/** A list whose skin or item renderer a developer wrote. */
	public boolean isDeveloperList(IComponentInstance list)
	{
		// Either a developer-written skin or a developer-written itemRenderer attribute makes the
		// list count.
		return isDeveloperListSkin(list.getTag().getAttributeStringValue("skinClass"), list.getModel().getContext())
			|| isDeveloperClass(list.getTag().getAttributeStringValue("itemRenderer"), list.getModel().getContext());
	}

	/** A list skin document that a developer wrote or whose data group uses a developer's item renderer. */
	public boolean isDeveloperList(IMXMLModel skinModel)
	{
		// A skin whose own tags are incompatible counts at once; otherwise only its dataGroup's
		// item renderer decides.
		if (isCompatible(skinModel) == IsCompatibleResult.INCOMPATIBLE)
			return true;
		IComponentInstance dataGroup = findById(skinModel.getRoot(), "dataGroup");
		return dataGroup != null && isDeveloperClass(dataGroup.getTag().getAttributeStringValue("itemRenderer"), skinModel.getContext());
	}

	public boolean isDeveloperListSkin(String skinClass, IDesignModelContext context)
	{
		// A missing attribute or an unresolved class means the skin is not a developer's.
		IFile file = skinClass == null ? null : ModelUtils.getDefinitionFile(context, skinClass);
		if (file == null)
			return false;
		IMXMLModel model = "mxml".equals(file.getFileExtension()) ? read(file) : null;
		// An MXML skin that reads is inspected as a skin document. Any other file, or an MXML file
		// that fails to read, falls back to checkFile: .as and unreadable MXML give true, other
		// types give false.
		return model == null ? checkFile(file, null) == IsCompatibleResult.INCOMPATIBLE : isDeveloperList(model);
	}

	/** An item renderer document a developer wrote. */
	public boolean isDeveloperItemRenderer(IMXMLModel model)
	{
		return isCompatible(model) == IsCompatibleResult.INCOMPATIBLE;
	}

	private boolean isDeveloperClass(String className, IDesignModelContext context)
	{
		IFile file = className == null ? null : ModelUtils.getDefinitionFile(context, className);
		return file != null && checkFile(file, new HashSet<IFile>()) == IsCompatibleResult.INCOMPATIBLE;
	}

	/**
	 * Depth-first search in document order that includes the start item and returns the first
	 * match.
	 */
	private static IComponentInstance findById(IMXMLItem item, String id)
	{
		if (item instanceof IComponentInstance && id.equals(((IComponentInstance)item).getID()))
			return (IComponentInstance)item;
		for (IMXMLItem c : item.getNonAttributeChildren())
		{
			IComponentInstance found = findById(c, id);
			if (found != null)
				return found;
		}
		return null;
	}

	private IsCompatibleResult checkFile(IFile file, Set<IFile> seen)
	{
		// ActionScript files are incompatible before any cache lookup or read.
		if ("as".equals(file.getFileExtension()))
			return IsCompatibleResult.INCOMPATIBLE;
		// Types other than MXML are compatible. A file already in seen counts as compatible so
		// that cycles end: if A uses B and B uses A, the second visit to A returns COMPATIBLE and
		// A's result comes from its first visit.
		if (!"mxml".equals(file.getFileExtension()) || seen != null && !seen.add(file))
			return IsCompatibleResult.COMPATIBLE;
		// The stamp is taken before the read, so an edit made during the check leaves a stale
		// stamp that the next call will not match.
		long stamp = file.getModificationStamp();
		// The lock covers only cache access, not the model read, so two threads may compute the
		// same file; the last put wins.
		synchronized (this)
		{
			long[] cached = myCache.get(file);
			if (cached != null && cached[0] == stamp && cached[2] == (seen == null ? 0 : 1))
				return cached[1] == 1 ? IsCompatibleResult.COMPATIBLE : IsCompatibleResult.INCOMPATIBLE;
		}
		IMXMLModel model = read(file);
		// An unreadable MXML file counts as incompatible.
		IsCompatibleResult r = model == null ? IsCompatibleResult.INCOMPATIBLE : check(model, seen);
		synchronized (this)
		{
			myCache.put(file, new long[] { stamp, r == IsCompatibleResult.COMPATIBLE ? 1 : 0, seen == null ? 0 : 1 });
		}
		return r;
	}

	private static IMXMLModel read(IFile file)
	{
		try
		{
			// Only IllegalStateException is caught; any other exception from the read reaches the
			// caller.
			return DesignModelManager.getReadOnlyMXMLModel(file);
		}
		catch (IllegalStateException e)
		{
			GlobalLog.log("Cannot read " + file, e);
			return null;
		}
	}

	private IsCompatibleResult check(IMXMLModel model, Set<IFile> seen)
	{
		// A model with no root counts as compatible.
		return model.getRoot() == null || checkItem(model.getRoot(), model.getContext(), seen) ? IsCompatibleResult.COMPATIBLE : IsCompatibleResult.INCOMPATIBLE;
	}

	private boolean checkItem(IMXMLItem item, IDesignModelContext context, Set<IFile> seen)
	{
		// A tag whose qualified name ends in "Script" and has a source attribute pulls in script
		// from a file; inline scripts without source pass.
		if (item.getTag() != null && item.getTag().getQName().endsWith("Script") && item.getTag().getAttributeStringValue("source") != null)
			return false;
		if (item instanceof IComponentInstance && item.getAsClass() != null)
		{
			IFile def = ModelUtils.getDefinitionFile(context, item.getAsClass());
			// A reference to the document's own file is skipped. An .as definition fails in both
			// modes, while an MXML definition is read only when recursing.
			if (def != null && !def.equals(context.getFile()) && ("as".equals(def.getFileExtension()) || seen != null && checkFile(def, seen) == IsCompatibleResult.INCOMPATIBLE))
				return false;
		}
		// Stops at the first incompatible child.
		for (IMXMLItem c : item.getNonAttributeChildren())
			if (!checkItem(c, context, seen))
				return false;
		return true;
	}
}
