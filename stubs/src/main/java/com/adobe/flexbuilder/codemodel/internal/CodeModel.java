// Stand-in for the host IDE code model: the project manager and registrar behind CMFactory, and the framework (Flex SDK) classes read from framework-classes.txt.
package com.adobe.flexbuilder.codemodel.internal;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IPath;

import com.adobe.flexbuilder.codemodel.common.XMLName;

public class CodeModel
{
	public static final String SPARK_NS = "library://ns.adobe.com/flex/spark";
	public static final String MX_NS = "library://ns.adobe.com/flex/mx";
	public static final String MXML2006_NS = "http://www.adobe.com/2006/mxml";
	public static final String FX_NS = "http://ns.adobe.com/mxml/2009";

	private static final CodeModel INSTANCE = new CodeModel();

	private final Map<IProject, CMProject> projects = new LinkedHashMap<IProject, CMProject>();
	private final Map<String, CMClass> framework = new HashMap<String, CMClass>();
	/** "s:Button" style keys (namespace short name and local name) to qualified class names. */
	private final Map<String, String> frameworkTags = new HashMap<String, String>();

	public static CodeModel getInstance()
	{
		return INSTANCE;
	}

	private CodeModel()
	{
		loadFramework();
	}

	public synchronized void registerProject(IProject project, Object options)
	{
		if (!projects.containsKey(project))
			projects.put(project, new CMProject(this, project));
	}

	public synchronized boolean isProjectRegistered(IProject project)
	{
		return projects.containsKey(project);
	}

	/** The code model of a workspace project, registering it on first use. */
	public synchronized com.adobe.flexbuilder.codemodel.project.IProject getProjectFor(IProject project)
	{
		registerProject(project, null);
		return projects.get(project);
	}

	/** The code model of the project holding the file at an absolute location, or null outside the workspace. */
	public synchronized com.adobe.flexbuilder.codemodel.project.IProject getProjectForFile(IPath location)
	{
		IFile file = ResourcesPlugin.getWorkspace().getRoot().getFileForLocation(location);
		if (file != null)
			return getProjectFor(file.getProject());
		for (IProject p : ResourcesPlugin.getWorkspace().getRoot().getProjects())
			if (p.getLocation() != null && p.getLocation().isPrefixOf(location))
				return getProjectFor(p);
		return null;
	}

	synchronized Collection<CMProject> getProjects()
	{
		return new ArrayList<CMProject>(projects.values());
	}

	CMProject findProject(IResource resource)
	{
		return (CMProject)getProjectFor(resource.getProject());
	}

	public CMClass getFrameworkClass(String qualifiedName)
	{
		return framework.get(qualifiedName);
	}

	/** The framework class an MXML tag in a framework namespace stands for, or null. */
	public String resolveFrameworkTag(XMLName name)
	{
		String ns = name.getXmlNamespace();
		String key = SPARK_NS.equals(ns) ? "s" : MX_NS.equals(ns) || MXML2006_NS.equals(ns) ? "mx" : FX_NS.equals(ns) ? "fx" : null;
		if (key == null)
			return null;
		String qname = frameworkTags.get(key + ":" + name.getName());
		// the 2006 language and the mx library name the spark-namespace classes Flex 3 knew too
		return qname == null && key.equals("mx") ? frameworkTags.get("s:" + name.getName()) : qname;
	}

	/**
	 * The tag that stands for a class in MXML 2009: a framework class in its library namespace, any
	 * other class as "pkg.*" (or "*" in the default package).
	 */
	public XMLName getTagForClass(String qualifiedName)
	{
		String simple = qualifiedName.substring(qualifiedName.lastIndexOf('.') + 1);
		for (String key : new String[] { "s", "mx", "fx" })
			if (qualifiedName.equals(frameworkTags.get(key + ":" + simple)))
				return new XMLName(key.equals("s") ? SPARK_NS : key.equals("mx") ? MX_NS : FX_NS, simple);
		int dot = qualifiedName.lastIndexOf('.');
		return new XMLName(dot < 0 ? "*" : qualifiedName.substring(0, dot) + ".*", simple);
	}

	/**
	 * Reads the framework data. A line "qname super tagNamespace [interfaces]" starts a class ("-" for
	 * none); the indented lines after it are "p name type" (property), "s name type" (style),
	 * "e name type" (event), "k name type [required]" (skin part) and "t name" (skin state).
	 */
	private void loadFramework()
	{
		try (BufferedReader in = new BufferedReader(new InputStreamReader(CodeModel.class.getResourceAsStream("framework-classes.txt"), StandardCharsets.UTF_8)))
		{
			CMClass current = null;
			String line;
			while ((line = in.readLine()) != null)
			{
				String[] f = line.trim().split("\\s+");
				if (line.trim().isEmpty() || line.startsWith("#"))
					continue;
				if (!Character.isWhitespace(line.charAt(0)))
				{
					current = CMClass.framework(this, f[0], f[1].equals("-") ? null : f[1], f.length > 3 ? f[3].split(",") : new String[0]);
					framework.put(f[0], current);
					if (!f[2].equals("-"))
						frameworkTags.put(f[2] + ":" + current.getName(), f[0]);
				}
				else
					current.addFrameworkAttribute(f[0].charAt(0), f[1], f.length > 2 ? f[2] : null, f.length > 3 && f[3].equals("required"));
			}
		}
		catch (IOException e)
		{
			throw new IllegalStateException("framework-classes.txt cannot be read", e);
		}
	}
}
