// Stand-in for the host IDE's interaction utilities of the design tool: event handler functions of
// MXML properties, and the global getters of the main application (public static getters whose
// body is "return FlexGlobals.topLevelApplication.a.b;") that reach components by id chains.
package com.adobe.flexide.fcproject;

import com.adobe.flexbuilder.codemodel.definitions.ASDefinitionFilter;
import com.adobe.flexbuilder.codemodel.definitions.IClass;
import com.adobe.flexbuilder.codemodel.definitions.IDefinition;
import com.adobe.flexbuilder.codemodel.definitions.IFunction;
import com.adobe.flexbuilder.codemodel.definitions.IVariable;
import com.adobe.flexbuilder.codemodel.indices.IClassNameIndex;
import com.adobe.flexbuilder.codemodel.internal.CodeModel;
import com.adobe.flexbuilder.designmodel.IDesignModel;
import com.adobe.flexbuilder.mxmlmodel.IBaseMXMLModel;
import com.adobe.flexbuilder.mxmlmodel.IComponentInstance;
import com.adobe.flexbuilder.mxmlmodel.IMXMLItem;
import com.adobe.flexbuilder.mxmlmodel.IMXMLModel;
import com.adobe.flexbuilder.mxmlmodel.IMXMLProperty;
import com.adobe.flexbuilder.project.actionscript.IActionScriptProject;
import com.adobe.flexide.as.core.code.IFunctionCallElement;
import com.adobe.flexide.as.core.code.IMemberAccessElement;
import com.adobe.flexide.fcproject.validator.IInteractionDefinitionHelper;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;

public class InteractionUtils
{
	/** What an interaction acts on: the class of the target and, for a global target, its id chain. */
	public interface ITarget
	{
		IClass getCMClass();

		List<String> getIDChain();
	}

	/** Remembers the id chains of getters and the text of source files during one pass. */
	public static class InteractionsReferenceCache
	{
		final Map<String, String> myTexts = new HashMap<String, String>();
	}

	private static final Pattern GETTER_BODY = Pattern.compile("^\\{\\s*return\\s+FlexGlobals\\.topLevelApplication\\.([\\w$]+(?:\\.[\\w$]+)*)\\s*;\\s*\\}$");
	private static final Pattern HANDLER_CALL = Pattern.compile("^\\s*([A-Za-z_$][\\w$]*)\\s*\\(.*\\)\\s*;?\\s*$", Pattern.DOTALL);

	public static InteractionsReferenceCache newCache()
	{
		return new InteractionsReferenceCache();
	}

	/** The text of a quoted ActionScript string ('a' or "a", escapes undone); null when it is none. */
	public static String getStringLiteralValue(String literal)
	{
		if (literal == null)
			return null;
		String s = literal.trim();
		if (s.length() < 2 || s.charAt(0) != s.charAt(s.length() - 1) || (s.charAt(0) != '\'' && s.charAt(0) != '"'))
			return null;
		return s.substring(1, s.length() - 1).replaceAll("\\\\(.)", "$1");
	}

	// ---- handlers of event properties

	/** The function an event property calls ("handler(event)"), or null. */
	public static String getFuncNameForProperty(IMXMLProperty prop)
	{
		String v = prop.getStringValue();
		if (v == null)
			return null;
		Matcher m = HANDLER_CALL.matcher(v);
		return m.matches() ? m.group(1) : null;
	}

	public static IFunction getFuncForProperty(IMXMLProperty prop)
	{
		return findFunction(classOf(prop.getModel()), getFuncNameForProperty(prop));
	}

	/** The handler function of the event attribute written at the offset of the model's text, or null. */
	public static IFunction getFuncForOffset(IMXMLModel model, int offset)
	{
		String text = model.getTextProvider().getText();
		Matcher m = Pattern.compile("\\G[^\"'>]*([\"'])(.*?)\\1", Pattern.DOTALL).matcher(text);
		if (offset < 0 || offset >= text.length() || !m.find(offset))
			return null;
		Matcher call = HANDLER_CALL.matcher(m.group(2));
		return call.matches() ? findFunction(classOf(model), call.group(1)) : null;
	}

	/** The property of a component of the model whose handler is the definition, or null. */
	public static IMXMLProperty getPropertyReferencingDefinition(IDefinition def, IBaseMXMLModel model)
	{
		return findProperty(model.getRoot(), def.getName());
	}

	private static IMXMLProperty findProperty(IMXMLItem item, String funcName)
	{
		if (item instanceof IComponentInstance)
			for (IMXMLProperty p : ((IComponentInstance)item).getProperties())
				if (funcName.equals(getFuncNameForProperty(p)))
					return p;
		for (IMXMLItem c : item.getChildren())
		{
			IMXMLProperty p = findProperty(c, funcName);
			if (p != null)
				return p;
		}
		return null;
	}

	/** Whether the function is called from more places than max (its declaration not counted). */
	public static boolean hasTooManyReferences(IFunction f, int max, InteractionsReferenceCache cache)
	{
		String text = text(f.getContainingFilePath(), cache);
		if (text == null)
			return false;
		Matcher m = Pattern.compile("(?<![\\w$.])" + Pattern.quote(f.getName()) + "(?![\\w$])").matcher(text);
		int count = -1;
		while (m.find())
			count++;
		return count > max;
	}

	/** name, or name1, name2 ... when an id or a function of the model has it already. */
	public static String convertToUniqueName(String name, IBaseMXMLModel model)
	{
		IClass cls = classOf(model);
		String text = model.getTextProvider().getText();
		String candidate = name;
		for (int i = 1; findFunction(cls, candidate) != null || Pattern.compile("\\bid\\s*=\\s*[\"']" + Pattern.quote(candidate) + "[\"']").matcher(text).find()
			|| Pattern.compile("function\\s+(?:get\\s+|set\\s+)?" + Pattern.quote(candidate) + "\\b").matcher(text).find(); i++)
			candidate = name + i;
		return candidate;
	}

	// ---- global getters

	/** The file holding the getters: the project's main application. */
	public static IFile getGetterFileForProject(IActionScriptProject project)
	{
		return project.getMainApplication();
	}

	/** The getters of the project's main application class. */
	public static List<IFunction> getGettersForProject(com.adobe.flexbuilder.codemodel.project.IProject project, IInteractionDefinitionHelper helper)
	{
		List<IFunction> result = new ArrayList<IFunction>();
		IClass app = project == null ? null : project.getApplicationRoot();
		if (app != null)
			for (IDefinition d : app.getAllMembers(new ASDefinitionFilter(ASDefinitionFilter.ClassificationValue.FUNCTIONS,
				ASDefinitionFilter.SearchScopeValue.IMMEDIATE_MEMBERS, ASDefinitionFilter.AccessValue.ALL, app)))
				if (d instanceof IFunction && getIDChainForGetter((IFunction)d) != null)
					result.add((IFunction)d);
		return result;
	}

	public static IFunction getGetterForIDChain(IActionScriptProject project, List<String> idChain, IInteractionDefinitionHelper helper)
	{
		for (IFunction f : getGettersForProject(CodeModel.getInstance().getProjectFor(project.getProject()), helper))
			if (idChain.equals(getIDChainForGetter(f)))
				return f;
		return null;
	}

	/** The id chain a getter returns ("return FlexGlobals.topLevelApplication.a.b;" gives [a, b]); null for other functions. */
	public static List<String> getIDChainForGetter(IFunction f)
	{
		if (!f.isGetter())
			return null;
		String body = body(text(f.getContainingFilePath(), null), f.getSpanningStart());
		Matcher m = body == null ? null : GETTER_BODY.matcher(body.trim());
		return m != null && m.matches() ? new ArrayList<String>(Arrays.asList(m.group(1).split("\\."))) : null;
	}

	/** A getter of the main application that reaches a component by an id chain, in a file interactions may edit. */
	public static boolean isGlobalInteractionGetter(IFunction f, IInteractionDefinitionHelper helper)
	{
		if (getIDChainForGetter(f) == null)
			return false;
		IFile file = f.getContainingFilePath() == null ? null
			: org.eclipse.core.resources.ResourcesPlugin.getWorkspace().getRoot().getFileForLocation(new org.eclipse.core.runtime.Path(f.getContainingFilePath()));
		return file == null || helper == null || helper.isFileCompatible(file);
	}

	/** The ids the getters use as members of the class (the step of a chain that passes through it). */
	public static Collection<String> getMembersReferencedByGetters(IClass cls, IInteractionDefinitionHelper helper)
	{
		Collection<String> result = new LinkedHashSet<String>();
		IProject project = projectOf(cls);
		if (project == null)
			return result;
		com.adobe.flexbuilder.codemodel.project.IProject cm = CodeModel.getInstance().getProjectFor(project);
		for (IFunction getter : getGettersForProject(cm, helper))
		{
			List<String> chain = getIDChainForGetter(getter);
			IClass c = cm.getApplicationRoot();
			for (int i = 0; c != null && i < chain.size(); i++)
			{
				if (c.getQualifiedName().equals(cls.getQualifiedName()))
					result.add(chain.get(i));
				c = memberType(c, chain.get(i));
			}
		}
		return result;
	}

	/** Whether walking the chain from the application passes member of the context class. */
	public static boolean idChainReferencesMember(List<String> idChain, IClass context, String member)
	{
		IProject project = projectOf(context);
		IClass c = project == null ? null : CodeModel.getInstance().getProjectFor(project).getApplicationRoot();
		for (int i = 0; c != null && i < idChain.size(); i++)
		{
			if (c.getQualifiedName().equals(context.getQualifiedName()) && idChain.get(i).equals(member))
				return true;
			c = memberType(c, idChain.get(i));
		}
		return false;
	}

	/** The class of the component the chain reaches from the application; null when a step is missing. */
	public static String getQNameFromChain(List<String> idChain, IDesignModel model)
	{
		IProject project = model.getContext() != null ? model.getContext().getProject() : model.getFile() != null ? model.getFile().getProject() : null;
		IClass c = project == null ? null : CodeModel.getInstance().getProjectFor(project).getApplicationRoot();
		for (int i = 0; c != null && i < idChain.size(); i++)
			c = memberType(c, idChain.get(i));
		return c == null ? null : c.getQualifiedName();
	}

	// ---- parsed handler statements

	/** The names before the accessed member joined with dots ("btn1"), or null for a member of this. */
	public static String getTargetID(IMemberAccessElement elem)
	{
		return elem.getQualifiers().isEmpty() ? null : String.join(".", elem.getQualifiers());
	}

	/** navigateToURL(new URLRequest(encodeURI(url)), window). */
	public static boolean isGotoURL(IFunctionCallElement call)
	{
		return call.getQualifiers().isEmpty() && "navigateToURL".equals(call.getMember()) && call.getArguments().size() == 2;
	}

	/** A play, stop or pause call on a video player or display. */
	public static boolean isVideoOperation(IMemberAccessElement elem, IInteractionDefinitionHelper helper, IClass context)
	{
		if (!(elem instanceof IFunctionCallElement) || !Arrays.asList("play", "stop", "pause").contains(elem.getMember()))
			return false;
		IClass c = getTargetType(elem, helper, context).getCMClass();
		return c != null && (c.isInstanceOf("spark.components.VideoPlayer") || c.isInstanceOf("spark.components.VideoDisplay"));
	}

	/**
	 * What the names before the member reach from the context class: the class itself (no names), the
	 * main application (FlexGlobals.topLevelApplication), the end of a global getter's id chain
	 * (MainClass.getter), or the component reached id by id.
	 */
	public static ITarget getTargetType(IMemberAccessElement elem, IInteractionDefinitionHelper helper, IClass context)
	{
		List<String> q = elem.getQualifiers();
		IProject project = context == null ? null : projectOf(context);
		com.adobe.flexbuilder.codemodel.project.IProject cm = project == null ? null : CodeModel.getInstance().getProjectFor(project);
		IClass app = cm == null ? null : cm.getApplicationRoot();
		IClass c = context;
		List<String> chain = null;
		String joined = String.join(".", q);
		if (joined.equals("mx.core.FlexGlobals.topLevelApplication") || joined.equals("FlexGlobals.topLevelApplication"))
			c = app;
		else if (q.size() == 2 && app != null && q.get(0).equals(app.getName()) && findFunction(app, q.get(1)) != null
			&& getIDChainForGetter(findFunction(app, q.get(1))) != null)
		{
			chain = getIDChainForGetter(findFunction(app, q.get(1)));
			c = app;
			for (int i = 0; c != null && i < chain.size(); i++)
				c = memberType(c, chain.get(i));
		}
		else
			for (int i = 0; c != null && i < q.size(); i++)
			{
				IClass next = memberType(c, q.get(i));
				String qname = next == null && helper != null ? helper.getQNameByID(q.get(i), c) : null;
				c = next != null ? next : qname != null && cm instanceof IClassNameIndex ? ((IClassNameIndex)cm).getByQualifiedName(qname) : null;
			}
		IClass cls = c;
		List<String> idChain = chain;
		return new ITarget()
		{
			public IClass getCMClass() { return cls; }
			public List<String> getIDChain() { return idChain; }
		};
	}

	// ---- code model helpers

	private static IClass memberType(IClass c, String id)
	{
		IDefinition d = c.getMemberByName(id, new ASDefinitionFilter(ASDefinitionFilter.ClassificationValue.VARIABLES,
			ASDefinitionFilter.SearchScopeValue.IMMEDIATE_MEMBERS, ASDefinitionFilter.AccessValue.ALL, c));
		return d instanceof IVariable ? ((IVariable)d).resolveVariableType(new com.adobe.flexbuilder.codemodel.definitions.ASDefinitionCache()) : null;
	}

	private static IFunction findFunction(IClass cls, String name)
	{
		if (cls == null || name == null)
			return null;
		IDefinition d = cls.getMemberByName(name, new ASDefinitionFilter(ASDefinitionFilter.ClassificationValue.FUNCTIONS,
			ASDefinitionFilter.SearchScopeValue.IMMEDIATE_MEMBERS, ASDefinitionFilter.AccessValue.ALL, cls));
		return d instanceof IFunction ? (IFunction)d : null;
	}

	/** The code model class of a model's file. */
	private static IClass classOf(IMXMLModel model)
	{
		IFile file = model.getFile();
		if (file == null)
			return null;
		Object p = CodeModel.getInstance().getProjectFor(file.getProject());
		return p instanceof IClassNameIndex ? ((IClassNameIndex)p).getByQualifiedName(FCFlexFilenames.fileToQualifiedName(file)) : null;
	}

	private static IProject projectOf(IClass cls)
	{
		String path = cls.getContainingSourceFilePath();
		IFile f = path == null ? null : org.eclipse.core.resources.ResourcesPlugin.getWorkspace().getRoot().getFileForLocation(new org.eclipse.core.runtime.Path(path));
		return f == null ? null : f.getProject();
	}

	private static String text(String path, InteractionsReferenceCache cache)
	{
		if (path == null)
			return null;
		if (cache != null && cache.myTexts.containsKey(path))
			return cache.myTexts.get(path);
		String t;
		try
		{
			t = new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8);
		}
		catch (IOException e)
		{
			t = null;
		}
		if (cache != null)
			cache.myTexts.put(path, t);
		return t;
	}

	/** The braced body of the function declared from the offset on (the first braced block from there), or null when it does not close. */
	public static String body(String text, int from)
	{
		if (text == null || from < 0 || from >= text.length())
			return null;
		int open = text.indexOf('{', from);
		if (open < 0)
			return null;
		int depth = 0;
		for (int i = open; i < text.length(); i++)
		{
			char c = text.charAt(i);
			if (c == '{')
				depth++;
			else if (c == '}' && --depth == 0)
				return text.substring(open, i + 1);
		}
		return null;
	}
}
