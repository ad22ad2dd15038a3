// Stand-in for the host IDE code model: a class read from a project's .mxml, .as or .fxg file, or from the framework data.
package com.adobe.flexbuilder.codemodel.internal;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.core.resources.IFile;

import com.adobe.flexbuilder.codemodel.definitions.ASDefinitionFilter;
import com.adobe.flexbuilder.codemodel.definitions.IClass;
import com.adobe.flexbuilder.codemodel.definitions.IDefinition;
import com.adobe.flexbuilder.codemodel.definitions.IDefinitionLink;
import com.adobe.flexbuilder.codemodel.definitions.IFunction;
import com.adobe.flexbuilder.codemodel.indices.ITagAttribute;
import com.adobe.flexbuilder.codemodel.indices.ITagEventAttribute;
import com.adobe.flexbuilder.codemodel.mxml.MXMLData;
import com.adobe.flexbuilder.codemodel.mxml.MXMLTagData;
import com.adobe.flexbuilder.codemodel.tree.IASNode;

public class CMClass implements IClass
{
	private static final Set<String> BUILTIN = new HashSet<String>(Arrays.asList("Object", "String", "Number", "int", "uint",
		"Boolean", "Array", "Function", "Class", "XML", "XMLList", "Date", "RegExp", "void", "*"));
	private static final Pattern MEMBER = Pattern.compile("((?:\\b(?:public|protected|private|internal|static|override|final|native|mx_internal)\\s+)*)"
		+ "(?:\\bfunction\\s+(?:(get|set)\\s+(?=\\w+\\s*\\())?(\\w+)\\s*\\(|\\b(var|const)\\s+(\\w+)\\s*(?::\\s*([\\w.*<>]+))?)");
	private static final Pattern IMPORT = Pattern.compile("\\bimport\\s+([\\w.]+(?:\\.\\*)?)");
	private static final Pattern METADATA = Pattern.compile("\\[\\s*(Event|Style|HostComponent|IconFile|SkinState)\\s*\\(([^)]*)\\)\\s*\\]");
	private static final Pattern SKIN_PART = Pattern.compile("\\[\\s*SkinPart\\s*(?:\\(([^)]*)\\))?\\s*\\](?:\\s*\\[[^\\]]*\\])*[\\s\\w]*?\\bvar\\s+(\\w+)\\s*(?::\\s*([\\w.*]+))?");

	final CodeModel model;
	final CMProject project;
	final IFile file;
	private final String qname;
	boolean mxml, isInterface;
	String text = "";
	private String baseName, host, icon;
	private List<String> interfaces = new ArrayList<String>();
	private List<String> imports = new ArrayList<String>();
	List<CMMember> members = new ArrayList<CMMember>();
	/** Own properties, styles and events by name; the value's kind is 'p', 's' or 'e'. */
	private Map<String, TagAttr> attributes = new LinkedHashMap<String, TagAttr>();
	/** Declared skin parts: name to {name, type, "true" when required}; and skin states. */
	private Map<String, String[]> skinParts = new LinkedHashMap<String, String[]>();
	private List<String> skinStates = new ArrayList<String>();
	private int start, end, nameStart = -1;

	CMClass(CodeModel model, CMProject project, IFile file, String qname)
	{
		this.model = model;
		this.project = project;
		this.file = file;
		this.qname = qname;
	}

	static CMClass framework(CodeModel model, String qname, String base, String[] interfaces)
	{
		CMClass c = new CMClass(model, null, null, qname);
		c.baseName = base;
		c.interfaces = Arrays.asList(interfaces);
		return c;
	}

	void addFrameworkAttribute(char kind, String name, String type, boolean required)
	{
		if (kind == 'k')
			skinParts.put(name, new String[] { name, type, String.valueOf(required) });
		if (kind == 't')
			skinStates.add(name);
		if (kind == 'k' || kind == 't')
			return;
		attributes.put(name, kind == 'e' ? new EventAttr(name, type) : new TagAttr(name, type));
		if (kind == 'p')
			members.add(new CMMember.Var(this, name, "public", type, "var", -1, -1, -1));
	}

	/** Reads the class again from the file text; the object stays the same one. */
	void load(String text, boolean mxml)
	{
		this.text = text;
		this.mxml = mxml;
		baseName = host = icon = null;
		isInterface = false;
		interfaces = new ArrayList<String>();
		imports = new ArrayList<String>();
		members = new ArrayList<CMMember>();
		attributes = new LinkedHashMap<String, TagAttr>();
		skinParts = new LinkedHashMap<String, String[]>();
		skinStates = new ArrayList<String>();
		if (file != null && "fxg".equals(file.getFileExtension()))
			baseName = "spark.core.SpriteVisualElement"; // an optimized graphic
		else if (mxml)
			loadMXML(text);
		else
			loadAS(text);
	}

	private void loadMXML(String text)
	{
		MXMLData data = new MXMLData(text);
		MXMLTagData root = data.getRootTag();
		if (root == null)
			return;
		start = root.getStart();
		end = root.getElementEnd();
		baseName = project.resolveTag(root.getXMLName());
		String impl = root.getRawAttributeValue("implements");
		if (impl != null)
			for (String i : impl.split(","))
				interfaces.add(i.trim());
		for (MXMLTagData tag : data.getTags())
		{
			String local = tag.getXMLName().getName();
			if (CodeModel.FX_NS.equals(tag.getXMLName().getXmlNamespace()) && local.equals("Script"))
				scanMembers(text, tag.getEnd(), tag.getContentEnd());
			else if (CodeModel.FX_NS.equals(tag.getXMLName().getXmlNamespace()) && local.equals("Metadata"))
				scanMetadata(text.substring(tag.getEnd(), tag.getContentEnd()));
			else if (tag != root && tag.hasAttribute("id"))
			{
				String id = tag.getRawAttributeValue("id");
				int v = tag.getTagAttributeData("id").getValueStart();
				String type = project.resolveTag(tag.getXMLName());
				members.add(new CMMember.Var(this, id, "public", type, "id", tag.getStart(), v, v + id.length()));
				attributes.put(id, new TagAttr(id, type));
			}
		}
	}

	private void loadAS(String text)
	{
		String masked = mask(text);
		Matcher m = Pattern.compile("\\b(?:class|interface)\\s+(\\w+)([^{]*)\\{").matcher(masked);
		if (!m.find())
			return;
		nameStart = m.start(1);
		start = m.start();
		Matcher h = Pattern.compile("\\bextends\\s+([\\w.\\s,]+?)(?:\\bimplements\\b|$)").matcher(m.group(2));
		Matcher i = Pattern.compile("\\bimplements\\s+([\\w.\\s,]+)").matcher(m.group(2));
		List<String> ext = new ArrayList<String>();
		if (h.find())
			for (String s : h.group(1).split(","))
				ext.add(s.trim());
		isInterface = masked.startsWith("interface", m.start());
		if (isInterface)
			interfaces.addAll(ext);
		else if (!ext.isEmpty())
			baseName = ext.get(0);
		if (i.find())
			for (String s : i.group(1).split(","))
				interfaces.add(s.trim());
		Matcher im = IMPORT.matcher(masked.substring(0, m.start()));
		while (im.find())
			imports.add(im.group(1));
		scanMetadata(text.substring(0, m.start()));
		end = matching(masked, m.end() - 1);
		scanMembers(text, m.end(), end);
		Matcher p = SKIN_PART.matcher(text.substring(m.end(), end));
		while (p.find())
			skinParts.put(p.group(2), new String[] { p.group(2), resolveTypeName(p.group(3)), String.valueOf(p.group(1) != null && p.group(1).matches("(?s).*required\\s*=\\s*[\"']true.*")) });
	}

	/** Reads the imports and the top-level functions and variables of a script or class body. */
	private void scanMembers(String text, int from, int to)
	{
		String masked = mask(text.substring(from, to));
		Matcher im = IMPORT.matcher(masked);
		while (im.find())
			imports.add(im.group(1));
		Matcher m = MEMBER.matcher(masked);
		int skipUntil = 0;
		while (m.find())
		{
			if (m.start() < skipUntil)
				continue;
			String mods = m.group(1);
			String access = mods.contains("public") ? "public" : mods.contains("protected") ? "protected" : mods.contains("private") ? "private" : "internal";
			boolean isStatic = mods.contains("static");
			if (m.group(3) != null)
			{
				int close = matching(masked, m.end() - 1);
				int brace = close;
				while (brace < masked.length() && masked.charAt(brace) != '{' && masked.charAt(brace) != ';')
					brace++;
				int bodyEnd = brace < masked.length() && masked.charAt(brace) == '{' ? matching(masked, brace) : brace;
				Matcher t = Pattern.compile(m.group(2) != null && m.group(2).equals("set") ? "\\(\\s*\\w+\\s*:\\s*([\\w.*]+)" : "\\)\\s*:\\s*([\\w.*]+)")
					.matcher(masked.substring(m.end() - 1, Math.min(brace + 1, masked.length())));
				String type = t.find() ? t.group(1) : null;
				int keyword = masked.indexOf("function", m.start() + mods.length());
				members.add(new CMMember.Fn(this, m.group(3), access, type, m.group(2), from + m.start(), from + keyword, from + m.start(3), from + bodyEnd));
				if (m.group(2) != null && access.equals("public") && !isStatic)
					attributes.put(m.group(3), new TagAttr(m.group(3), type));
				skipUntil = bodyEnd;
			}
			else
			{
				members.add(new CMMember.Var(this, m.group(5), access, m.group(6), m.group(4), from + m.start(), from + m.start(5), from + m.end(5)));
				if (access.equals("public") && !isStatic && m.group(4).equals("var"))
					attributes.put(m.group(5), new TagAttr(m.group(5), m.group(6)));
			}
		}
	}

	private void scanMetadata(String text)
	{
		Matcher m = METADATA.matcher(text);
		while (m.find())
		{
			Matcher v = Pattern.compile("(?:(\\w+)\\s*=\\s*)?[\"']([^\"']*)[\"']").matcher(m.group(2));
			Map<String, String> args = new LinkedHashMap<String, String>();
			while (v.find())
				args.put(v.group(1) == null ? "" : v.group(1), v.group(2));
			if (m.group(1).equals("HostComponent"))
				host = args.get("");
			else if (m.group(1).equals("IconFile"))
				icon = args.get("");
			else if (m.group(1).equals("SkinState"))
				skinStates.add(args.get(""));
			else if (args.containsKey("name"))
				attributes.put(args.get("name"), m.group(1).equals("Event") ? new EventAttr(args.get("name"), args.get("type")) : new TagAttr(args.get("name"), args.get("type")));
		}
	}

	/** Blanks out comments and string literals, keeping every offset. */
	static String mask(String s)
	{
		char[] c = s.toCharArray();
		for (int i = 0; i < c.length; i++)
		{
			int j = -1;
			if (c[i] == '/' && i + 1 < c.length && c[i + 1] == '/')
				j = s.indexOf('\n', i);
			else if (c[i] == '/' && i + 1 < c.length && c[i + 1] == '*')
				j = s.indexOf("*/", i + 2) + 1;
			else if (c[i] == '"' || c[i] == '\'')
			{
				j = i + 1;
				while (j < c.length && c[j] != c[i] && c[j] != '\n')
					j += c[j] == '\\' ? 2 : 1;
			}
			else
				continue;
			if (j <= 0 || j > c.length - 1)
				j = c.length - 1;
			for (int k = i; k <= j; k++)
				if (c[k] != '\n')
					c[k] = ' ';
			i = j;
		}
		return new String(c);
	}

	/** The offset of the bracket closing the one at open (or the end of the text). */
	static int matching(String masked, int open)
	{
		char o = masked.charAt(open), cl = o == '(' ? ')' : '}';
		int depth = 0;
		for (int i = open; i < masked.length(); i++)
		{
			char c = masked.charAt(i);
			if (c == o)
				depth++;
			else if (c == cl && --depth == 0)
				return i;
		}
		return masked.length();
	}

	/** The qualified name a type name written in this class stands for. */
	String resolveTypeName(String written)
	{
		if (written == null || written.contains(".") || BUILTIN.contains(written))
			return written;
		for (String i : imports)
			if (i.endsWith("." + written))
				return i;
		for (String i : imports)
			if (i.endsWith(".*") && lookup(i.substring(0, i.length() - 1) + written) != null)
				return i.substring(0, i.length() - 1) + written;
		String samePackage = qname.contains(".") ? qname.substring(0, qname.lastIndexOf('.') + 1) + written : written;
		return lookup(samePackage) != null ? samePackage : written;
	}

	IClass lookup(String qualifiedName)
	{
		if (qualifiedName == null)
			return null;
		return project != null ? project.getByQualifiedName(qualifiedName) : model.getFrameworkClass(qualifiedName);
	}

	CMMember findMember(String name, boolean function)
	{
		for (CMMember m : members)
			if (m.name.equals(name) && (m instanceof IFunction) == function)
				return m;
		return null;
	}

	/** Properties, styles and events of this class and its ancestors; a subclass's entry wins. */
	List<TagAttr> getAllTagAttributes()
	{
		Map<String, TagAttr> all = new LinkedHashMap<String, TagAttr>();
		IClass[] ancestry = getAncestry();
		for (int i = ancestry.length - 1; i >= 0; i--)
			all.putAll(((CMClass)ancestry[i]).attributes);
		return new ArrayList<TagAttr>(all.values());
	}

	/** The skin parts this class and its ancestors declare ({name, type, "true"/"false" required}); a subclass's entry wins. */
	public List<String[]> getSkinParts()
	{
		Map<String, String[]> all = new LinkedHashMap<String, String[]>();
		IClass[] ancestry = getAncestry();
		for (int i = ancestry.length - 1; i >= 0; i--)
			all.putAll(((CMClass)ancestry[i]).skinParts);
		return new ArrayList<String[]>(all.values());
	}

	/** The skin states this class and its ancestors declare, the ancestors' first. */
	public List<String> getSkinStates()
	{
		List<String> all = new ArrayList<String>();
		IClass[] ancestry = getAncestry();
		for (int i = ancestry.length - 1; i >= 0; i--)
			for (String st : ((CMClass)ancestry[i]).skinStates)
				if (!all.contains(st))
					all.add(st);
		return all;
	}

	public String getName()
	{
		return qname.substring(qname.lastIndexOf('.') + 1);
	}

	public String getQualifiedName()
	{
		return qname;
	}

	public String getBaseClassName()
	{
		return baseName != null ? resolveTypeName(baseName) : project != null && !isInterface ? "Object" : null;
	}

	public IClass[] getAncestry()
	{
		List<IClass> chain = new ArrayList<IClass>();
		for (IClass c = this; c != null && !chain.contains(c); c = c.getBaseClassName() == null ? null : ((CMClass)c).lookup(c.getBaseClassName()))
			chain.add(c);
		return chain.toArray(new IClass[chain.size()]);
	}

	public boolean isInstanceOf(String qualifiedName)
	{
		for (IClass c : getAncestry())
			if (((CMClass)c).implementsType(qualifiedName, new HashSet<CMClass>()))
				return true;
		return false;
	}

	private boolean implementsType(String qualifiedName, Set<CMClass> seen)
	{
		if (qname.equals(qualifiedName))
			return true;
		if (!seen.add(this))
			return false;
		for (String i : interfaces)
		{
			String q = resolveTypeName(i);
			IClass c = lookup(q);
			if (q.equals(qualifiedName) || c != null && ((CMClass)c).implementsType(qualifiedName, seen))
				return true;
		}
		return false;
	}

	public IDefinition getMemberByName(String name, ASDefinitionFilter filter)
	{
		for (CMMember m : members)
			if (m.name.equals(name) && filter.matches(m, m.access))
				return m;
		return null;
	}

	public IDefinition[] getAllMembers(ASDefinitionFilter filter)
	{
		List<IDefinition> result = new ArrayList<IDefinition>();
		for (CMMember m : members)
			if (filter.matches(m, m.access))
				result.add(m);
		return result.toArray(new IDefinition[result.size()]);
	}

	public String getContainingFilePath()
	{
		return file == null ? "" : file.getLocation().toOSString();
	}

	/** The text a definition of the project's own sources was read from (an open document's unsaved edits, or its file); null for others. */
	public static String getSourceText(com.adobe.flexbuilder.codemodel.definitions.IDefinition d)
	{
		CMClass c = d instanceof CMMember ? ((CMMember)d).owner : d instanceof CMClass ? (CMClass)d : null;
		return c == null || c.file == null ? null : c.text;
	}

	public String getContainingSourceFilePath()
	{
		return getContainingFilePath();
	}

	/** The file system path of the icon named by [IconFile] metadata, or null. */
	public String getIconFile()
	{
		return icon == null || file == null ? null : file.getLocation().removeLastSegments(1).append(icon).toOSString();
	}

	public String getHostComponentName()
	{
		return host;
	}

	public List<IDefinition> getScope()
	{
		return new ArrayList<IDefinition>(members);
	}

	public IASNode getParent()
	{
		return null;
	}

	public IASNode[] getChildren()
	{
		return members.toArray(new IASNode[members.size()]);
	}

	public int getChildCount()
	{
		return members.size();
	}

	public int getStart()
	{
		return start;
	}

	public int getEnd()
	{
		return end;
	}

	public int getSpanningStart()
	{
		return start;
	}

	int getNameStart()
	{
		return nameStart;
	}

	public IASNode getAncestorOfType(Class<?> type)
	{
		return null;
	}

	@SuppressWarnings("unchecked")
	public <T> T getAdapter(Class<T> adapter)
	{
		if (adapter != IDefinitionLink.class)
			return null;
		return (T)new IDefinitionLink()
		{
			public IDefinition resolveLink()
			{
				return (IDefinition)lookup(qname);
			}
		};
	}

	@Override
	public String toString()
	{
		return qname;
	}

	static class TagAttr implements ITagAttribute
	{
		final String name, type;

		TagAttr(String name, String type)
		{
			this.name = name;
			this.type = type;
		}

		public String getName()
		{
			return name;
		}

		public String getType()
		{
			return type;
		}
	}

	static class EventAttr extends TagAttr implements ITagEventAttribute
	{
		EventAttr(String name, String type)
		{
			super(name, type);
		}
	}
}
