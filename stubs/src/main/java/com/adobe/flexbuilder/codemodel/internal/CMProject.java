// Stand-in for the host IDE code model: the code model of one project, read from its .mxml, .as and .fxg sources (with its class-name, search and tag indices).
package com.adobe.flexbuilder.codemodel.internal;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceChangeEvent;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.text.IDocument;

import com.adobe.flexbuilder.codemodel.common.XMLName;
import com.adobe.flexbuilder.codemodel.definitions.IClass;
import com.adobe.flexbuilder.codemodel.definitions.IDefinition;
import com.adobe.flexbuilder.codemodel.definitions.IDefinitionLink;
import com.adobe.flexbuilder.codemodel.indices.IClassNameIndex;
import com.adobe.flexbuilder.codemodel.indices.ISearchIndex;
import com.adobe.flexbuilder.codemodel.indices.ITagAttribute;
import com.adobe.flexbuilder.codemodel.indices.ITagInformation;
import com.adobe.flexbuilder.codemodel.indices.ITagInformationIndex;
import com.adobe.flexbuilder.codemodel.mxml.MXMLData;
import com.adobe.flexbuilder.codemodel.mxml.MXMLTagData;
import com.adobe.flexbuilder.codemodel.project.IProject;
import com.adobe.flexbuilder.codemodel.search.IDefinitionOccurrence;
import com.adobe.flexbuilder.codemodel.search.IOccurrence;
import com.adobe.flexbuilder.codemodel.search.SearchFilter;
import com.adobe.flexbuilder.codemodel.search.SearchScope;
import com.adobe.flexbuilder.codemodel.tree.IASNode;
import com.adobe.flexbuilder.codemodel.tree.IFileNode;

public class CMProject implements IProject, IClassNameIndex, ISearchIndex, ITagInformationIndex
{
	private final CodeModel model;
	private final org.eclipse.core.resources.IProject project;
	private final Map<IFile, CMClass> byFile = new HashMap<IFile, CMClass>();
	private final Map<IFile, Long> stamps = new HashMap<IFile, Long>();
	private final Map<String, CMClass> byName = new HashMap<String, CMClass>();
	/** Set when a resource of the project changed since the last sync. */
	volatile boolean dirty = true;

	CMProject(CodeModel model, org.eclipse.core.resources.IProject project)
	{
		this.model = model;
		this.project = project;
		if (project != null)
			project.getWorkspace().addResourceChangeListener(event -> {
				if (event.getDelta() == null || event.getDelta().findMember(project.getFullPath()) != null)
					dirty = true;
			}, IResourceChangeEvent.POST_CHANGE);
	}

	/** An attribute of the project's .actionScriptProperties file, or null. */
	private String projectSetting(String attribute)
	{
		IFile settings = project.getFile(".actionScriptProperties");
		Matcher m = Pattern.compile("\\b" + attribute + "\\s*=\\s*\"([^\"]*)\"").matcher(read(settings));
		return m.find() ? m.group(1) : null;
	}

	/** The source folder named in the project settings, else "src" when present, else the project. */
	IContainer getSourceRoot()
	{
		String folder = projectSetting("sourceFolderPath");
		if (folder == null && project.getFolder("src").exists())
			folder = "src";
		return folder == null || folder.isEmpty() ? project : project.getFolder(folder);
	}

	private static String read(IFile file)
	{
		try
		{
			return file.getLocation() == null || !file.exists() ? "" : new String(Files.readAllBytes(file.getLocation().toFile().toPath()), StandardCharsets.UTF_8);
		}
		catch (IOException e)
		{
			return "";
		}
	}

	/** Rereads the source files that changed since the last look and drops the classes of deleted ones. */
	synchronized void sync()
	{
		if (!dirty)
			return;
		dirty = false;
		final IContainer root = getSourceRoot();
		final Set<IFile> seen = new HashSet<IFile>();
		try
		{
			if (root.exists())
				root.accept(resource -> {
					if (resource.getType() == IResource.FILE && ("mxml".equals(resource.getFileExtension()) || "as".equals(resource.getFileExtension()) || "fxg".equals(resource.getFileExtension())))
						seen.add((IFile)resource);
					return true;
				});
		}
		catch (CoreException e)
		{
			// an unreadable folder contributes no classes
		}
		for (IFile f : new ArrayList<IFile>(byFile.keySet()))
			if (!seen.contains(f))
			{
				byName.remove(byFile.remove(f).getQualifiedName());
				stamps.remove(f);
			}
		// a class another file of the same name still defines (X.fxg once X.mxml is gone) stays known
		for (CMClass c : byFile.values())
			byName.putIfAbsent(c.getQualifiedName(), c);
		for (IFile f : seen)
		{
			Long old = stamps.get(f);
			if (old == null || old != f.getLocation().toFile().lastModified())
				load(f, read(f));
		}
	}

	/**
	 * Reads a source file's class from the given text, e.g. an open document with unsaved edits, so
	 * that offsets match that text; the file is read again once it changes on disk.
	 */
	public synchronized void load(IFile f, String text)
	{
		CMClass c = byFile.get(f);
		if (c == null)
		{
			IPath rel = f.getFullPath().removeFirstSegments(getSourceRoot().getFullPath().segmentCount()).removeFileExtension();
			c = new CMClass(model, this, f, String.join(".", rel.segments()));
			byFile.put(f, c);
			byName.put(c.getQualifiedName(), c);
		}
		stamps.put(f, f.getLocation().toFile().lastModified());
		c.load(text, "mxml".equals(f.getFileExtension()));
	}

	/** The classes of the project's own sources. */
	public synchronized List<CMClass> getClasses()
	{
		sync();
		return new ArrayList<CMClass>(byName.values());
	}

	public org.eclipse.core.resources.IProject getProject()
	{
		return project;
	}

	public synchronized IClass getByQualifiedName(String qualifiedName)
	{
		sync();
		CMClass c = byName.get(qualifiedName);
		return c != null ? c : model.getFrameworkClass(qualifiedName);
	}

	/** The qualified class name an MXML tag stands for: "*" and "pkg.*" namespaces name project packages. */
	String resolveTag(XMLName tag)
	{
		String ns = tag.getXmlNamespace();
		if (ns.equals("*"))
			return tag.getName();
		if (ns.endsWith(".*"))
			return ns.substring(0, ns.length() - 1) + tag.getName();
		return model.resolveFrameworkTag(tag);
	}

	public Object getIndex(String name)
	{
		if (name.equals("className") || name.equals("searchIndex") || name.equals("tagInfo"))
			return this;
		throw new IllegalArgumentException(name);
	}

	public synchronized IFileNode findFileNodeInProject(IPath location)
	{
		sync();
		IFile file = project.getWorkspace().getRoot().getFileForLocation(location);
		final CMClass c = byFile.get(file);
		return c == null ? null : new IFileNode()
		{
			public IDefinition[] getAllTopLevelDefinitions(boolean includeIncludedFiles, boolean includeNonPublic)
			{
				return new IDefinition[] { c };
			}

			public IASNode getParent()
			{
				return null;
			}

			public IASNode[] getChildren()
			{
				return new IASNode[] { c };
			}

			public int getChildCount()
			{
				return 1;
			}

			public int getStart()
			{
				return 0;
			}

			public int getEnd()
			{
				return c.text.length();
			}
		};
	}

	/** The class of the settings' main application file, else the first class that is an Application. */
	public synchronized IClass getApplicationRoot()
	{
		sync();
		String main = projectSetting("mainApplicationPath");
		if (main != null && byFile.containsKey(getSourceRoot().getFile(new Path(main))))
			return byFile.get(getSourceRoot().getFile(new Path(main)));
		for (CMClass c : byName.values())
			if (c.isInstanceOf("spark.components.Application") || c.isInstanceOf("mx.core.Application"))
				return c;
		return null;
	}

	public ISpecification getSpecification()
	{
		return () -> project.getLocation();
	}

	public ITagInformation getTagInformation(XMLName tagName, IDocument document)
	{
		final IClass c = getByQualifiedName(resolveTag(tagName));
		return c == null ? null : new ITagInformation()
		{
			public IClass getClassForTag()
			{
				return c;
			}

			public ITagAttribute[] getTagAttributes()
			{
				List<CMClass.TagAttr> all = ((CMClass)c).getAllTagAttributes();
				return all.toArray(new ITagAttribute[all.size()]);
			}

			public ITagAttribute getTagAttribute(String name)
			{
				for (ITagAttribute a : getTagAttributes())
					if (a.getName().equals(name))
						return a;
				return null;
			}
		};
	}

	public IOccurrence[] getOccurrences(IDefinitionLink link, SearchScope scope, SearchFilter filter)
	{
		IDefinition d = link.resolveLink();
		return d == null ? new IOccurrence[0] : getOccurrences(d, scope, filter);
	}

	/**
	 * Finds the definition's name as a whole word in the source files of every project the code model
	 * knows. In the declaring class's own file every match counts; elsewhere a member counts only after
	 * a '.', and a class as refersToClass says.
	 */
	public IOccurrence[] getOccurrences(IDefinition definition, SearchScope scope, SearchFilter filter)
	{
		final CMClass owner = definition instanceof CMMember ? ((CMMember)definition).owner : (CMClass)definition;
		final String name = definition.getName();
		final int declaration = definition instanceof CMMember ? ((CMMember)definition).nameStart : owner.getNameStart();
		List<IOccurrence> result = new ArrayList<IOccurrence>();
		for (CMProject p : model.getProjects())
			for (final CMClass c : p.getClasses())
			{
				String text = c.text;
				Matcher m = Pattern.compile("(?<![\\w$])" + Pattern.quote(name) + "(?![\\w$])").matcher(text);
				while (m.find())
				{
					final int at = m.start();
					boolean declares = c == owner && at == declaration;
					boolean counts = c == owner || (definition instanceof CMMember ? at > 0 && text.charAt(at - 1) == '.' : refersToClass(c, at, owner));
					if (!counts || (declares ? !filter.includesDeclarations() : !filter.includesReferences()))
						continue;
					if (!filter.includesComments() && inComment(c, at))
						continue;
					result.add(new Occurrence(c, at, at + name.length(), declares, declares && definition instanceof CMMember.Var && "id".equals(((CMMember.Var)definition).classification)));
				}
			}
		return result.toArray(new IOccurrence[result.size()]);
	}

	/**
	 * A class is referred to by its qualified name, by an MXML tag that resolves to it, or by its
	 * simple name in a file of its package or one that imports it.
	 */
	private static boolean refersToClass(CMClass file, int at, CMClass cls)
	{
		String qname = cls.getQualifiedName();
		int dot = qname.lastIndexOf('.');
		String pkg = dot < 0 ? "" : qname.substring(0, dot);
		if (dot >= 0 && file.text.startsWith(qname, at - dot - 1))
			return true;
		if (file.mxml)
		{
			MXMLTagData tag = new MXMLData(file.text).findTagContainingOffset(at);
			if (tag != null && at < tag.getNameEnd())
				return qname.equals(file.project.resolveTag(tag.getXMLName()));
		}
		String filePackage = file.getQualifiedName().contains(".") ? file.getQualifiedName().substring(0, file.getQualifiedName().lastIndexOf('.')) : "";
		return filePackage.equals(pkg) || file.text.contains("import " + qname + ";") || file.text.contains("import " + pkg + ".*");
	}

	private static boolean inComment(CMClass c, int at)
	{
		if (c.mxml)
		{
			int open = c.text.lastIndexOf("<!--", at);
			return open >= 0 && c.text.indexOf("-->", open) >= at;
		}
		return CMClass.mask(c.text).charAt(at) == ' ';
	}

	private static class Occurrence implements IDefinitionOccurrence
	{
		private final CMClass file;
		private final int start, end;
		private final boolean declaration, instance;

		Occurrence(CMClass file, int start, int end, boolean declaration, boolean instance)
		{
			this.file = file;
			this.start = start;
			this.end = end;
			this.declaration = declaration;
			this.instance = instance;
		}

		public String getPath()
		{
			return file.getContainingFilePath();
		}

		public int getStart()
		{
			return start;
		}

		public int getEnd()
		{
			return end;
		}

		public IDefinition getContainer()
		{
			for (CMMember m : file.members)
				if (m instanceof CMMember.Fn && m.spanStart <= start && start <= m.end)
					return m;
			return file;
		}

		public boolean isDeclaration()
		{
			return declaration;
		}

		public boolean isInstance()
		{
			return instance;
		}
	}
}
