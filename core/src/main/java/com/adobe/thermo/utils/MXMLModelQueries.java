/*
 * Walks every .mxml file of a project and, through WorkspaceManager, visits each document's model
 * to find instances of a class or instances whose factory property names a class. It also resolves
 * image sources written as @Embed or as plain paths to workspace files, choosing between the
 * document's folder and the source folder worked out from the class's package depth. It also finds
 * the nearest visual container of an item.
 */
package com.adobe.thermo.utils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.Path;

import com.adobe.flexbuilder.codemodel.definitions.IClass;
import com.adobe.flexbuilder.designmodel.IDesignItem;
import com.adobe.flexbuilder.designmodel.IDesignModel;
import com.adobe.flexbuilder.mxmlmodel.IBaseComponentInstance;
import com.adobe.flexbuilder.mxmlmodel.IBaseMXMLModel;
import com.adobe.flexbuilder.mxmlmodel.IComponentInstance;
import com.adobe.flexbuilder.mxmlmodel.IDesignLayer;
import com.adobe.flexbuilder.mxmlmodel.IInstanceHolder;
import com.adobe.flexbuilder.mxmlmodel.IMXMLItem;
import com.adobe.flexbuilder.mxmlmodel.IMXMLModel;
import com.adobe.thermo.core.workspace.WorkspaceManager;

/** Searches across a project's MXML documents, and lookups inside one document. */
public class MXMLModelQueries
{
	/**
	 * Prefix of an embedded asset reference; anything else is treated as a linked path.
	 */
	private static final String EMBED = "@Embed(";

	private MXMLModelQueries()
	{
	}

	/**
	 * For every MXML document of the model's project, the instances of the class qname there
	 * and the instances skinned by it (skinClass="qname"); documents without any are left out.
	 */
	public static Map<IBaseMXMLModel, List<IBaseComponentInstance>> getAllComponentOrSkinInstances(IMXMLModel model, final String qname) throws CoreException
	{
		// Keeps documents in the order the files were visited.
		Map<IBaseMXMLModel, List<IBaseComponentInstance>> result = new LinkedHashMap<IBaseMXMLModel, List<IBaseComponentInstance>>();
		for (IFile file : getMXMLFiles(model.getFile().getProject()))
		{
			IBaseMXMLModel baseModel = WorkspaceManager.getInstance().getBaseModelForProjectFile(file);
			// A null type matches any class; the match is true when the instance either is of
			// qname or has skinClass set to qname.
			List<IBaseComponentInstance> found = findInstances(baseModel, null, "skinClass", qname, true);
			if (!found.isEmpty())
				result.put(baseModel, found);
		}
		return result;
	}

	/**
	 * Instances of type, in the MXML documents of the model's project, whose factory property
	 * (e.g. skinClass, itemRenderer) names the model's class. modelCache, if not null, keeps the
	 * documents read, by full path, for the next query.
	 */
	public static List<IBaseComponentInstance> findInstancesUsingFactory(String type, IMXMLModel model, String factoryProperty, Map<String, IBaseMXMLModel> modelCache) throws CoreException
	{
		List<IBaseComponentInstance> result = new ArrayList<IBaseComponentInstance>();
		// The model's file must declare a class in the code model; otherwise nothing can refer to
		// it and the result is empty.
		IClass cls = CodeModelUtils.getCodeModelClassForFile(model.getFile());
		if (cls == null)
			return result;
		for (IFile file : getMXMLFiles(model.getFile().getProject()))
		{
			// The key is the workspace full path, e.g. "/Proj/src/Main.mxml".
			String key = file.getFullPath().toString();
			IBaseMXMLModel baseModel = modelCache == null ? null : modelCache.get(key);
			if (baseModel == null)
			{
				baseModel = WorkspaceManager.getInstance().getBaseModelForProjectFile(file);
				// Null models are not cached, so a later query tries to read them again.
				if (modelCache != null && baseModel != null)
					modelCache.put(key, baseModel);
			}
			// Here an instance of qname does not count on its own; only the factory property is
			// compared.
			result.addAll(findInstances(baseModel, type, factoryProperty, cls.getQualifiedName(), false));
		}
		return result;
	}

	/** The file a BitmapImage's source names (embedded or linked), or null when there is none. */
	public static IFile decodeSource(IComponentInstance image)
	{
		return decodeAssetPath(image, image.getPropertyStringValue("source"));
	}

	/** The image file a data list's cell value names, relative to the list's document. */
	public static IFile decodeDataCollectionImage(IComponentInstance list, String value)
	{
		return decodeAssetPath(list, value);
	}

	/** The nearest visual component above the item (layers left out), or null. */
	public static IComponentInstance getVisualAncestor(IMXMLItem item)
	{
		// Starts from the parent, so the item itself is never returned.
		return (IComponentInstance)getVisualContainer(item.getParent());
	}

	/** The item itself if it is a visual component, else its nearest visual ancestor (layers left out), or null. */
	public static IInstanceHolder getVisualContainer(IMXMLItem item)
	{
		// Climbs until a visual component that is not a design layer is found; reaching the root
		// gives null.
		for (IMXMLItem i = item; i != null; i = i.getParent())
			if (i instanceof IComponentInstance && !(i instanceof IDesignLayer) && ((IComponentInstance)i).isVisual())
				return (IComponentInstance)i;
		return null;
	}

	/**
	 * "@Embed('/assets/a.png')" is read from the source folder, "@Embed('a.png')" from the
	 * document's folder, a linked "assets/a.png" from the source folder (where the SWF runs).
	 */
	private static IFile decodeAssetPath(IMXMLItem item, String value)
	{
		if (value == null)
			return null;
		String path = value.trim();
		boolean embedded = path.startsWith(EMBED);
		if (embedded)
			path = path.substring(EMBED.length(), path.lastIndexOf(')') > 0 ? path.lastIndexOf(')') : path.length()).trim();
		// Example: "@Embed(source='a.png')" gives "source='a.png'", then "'a.png'", then "a.png"
		// below.
		if (path.startsWith("source="))
			path = path.substring("source=".length()).trim();
		// Removes the first and last character whenever the value starts with a quote.
		if (path.length() > 1 && (path.charAt(0) == '\'' || path.charAt(0) == '"'))
			path = path.substring(1, path.length() - 1);
		// A binding such as "{img}" or a value with a colon, such as a URL or a drive path, cannot
		// be resolved in the workspace.
		if (path.isEmpty() || path.startsWith("{") || path.contains(":"))
			return null;
		IFile docFile = item.getModel().getFile();
		// Only a relative embed is read next to the document; a rooted embed and every linked path
		// are read from the source folder.
		IContainer base = embedded && !path.startsWith("/") ? docFile.getParent() : getSourceFolder(docFile);
		// The leading slash is dropped because the path is taken relative to a container.
		IFile file = base.getFile(new Path(path.startsWith("/") ? path.substring(1) : path));
		// A reference to a file that does not exist gives null rather than a handle.
		return file.exists() ? file : null;
	}

	/** The source folder holding the document: the folder above its package folders. */
	private static IContainer getSourceFolder(IFile docFile)
	{
		IClass cls = CodeModelUtils.getCodeModelClassForFile(docFile);
		IContainer folder = docFile.getParent();
		// Goes up one folder per dot in the qualified name: "com.acme.Main" in src/com/acme goes
		// up twice, to src. The walk stops at the top of the workspace.
		if (cls != null)
			for (int dot = cls.getQualifiedName().indexOf('.'); dot >= 0 && folder.getParent() != null; dot = cls.getQualifiedName().indexOf('.', dot + 1))
				folder = folder.getParent();
		return folder;
	}

	private static List<IBaseComponentInstance> findInstances(IBaseMXMLModel model, final String type, final String property, final String className, final boolean orOfClass)
	{
		final List<IBaseComponentInstance> result = new ArrayList<IBaseComponentInstance>();
		if (model == null)
			return result;
		model.visit(new IDesignModel.IDesignModelVisitor()
		{
			public void preVisit(IDesignItem item)
			{
				if (!(item instanceof IBaseComponentInstance))
					return;
				IBaseComponentInstance instance = (IBaseComponentInstance)item;
				if (type != null && !instance.isInstanceOf(type))
					return;
				// A binding such as "{com.acme.MySkin}" is compared without its braces.
				if ((orOfClass && className.equals(instance.getAsClass())) || className.equals(stripBraces(instance.getPropertyStringValue(property))))
					result.add(instance);
			}

			public void postVisit(IDesignItem item)
			{
			}
		});
		return result;
	}

	private static String stripBraces(String value)
	{
		if (value == null)
			return null;
		value = value.trim();
		// Example: " { com.x.Skin } " gives "com.x.Skin"; other values are only trimmed.
		return value.startsWith("{") && value.endsWith("}") ? value.substring(1, value.length() - 1).trim() : value;
	}

	private static List<IFile> getMXMLFiles(IProject project) throws CoreException
	{
		final List<IFile> files = new ArrayList<IFile>();
		project.accept(resource -> {
			if (resource.getType() == IResource.FILE && "mxml".equalsIgnoreCase(resource.getFileExtension()))
				files.add((IFile)resource);
			// Returning false keeps the visitor out of derived and dot-named containers; the file
			// test above runs first.
			return !resource.isDerived() && !resource.getName().startsWith(".");
		});
		return files;
	}
}
