/*
 * Static helpers that query the code model and the MXML model: they find the class a file declares
 * and a skin's host component, turn names into ActionScript identifiers, and set an application
 * property. Code-model reads hold the model's shared lock, so concurrent updates of the model
 * cannot interleave with them.
 */
package com.adobe.thermo.utils;

import org.eclipse.core.resources.IFile;

import com.adobe.flexbuilder.codemodel.common.CMFactory;
import com.adobe.flexbuilder.codemodel.definitions.IClass;
import com.adobe.flexbuilder.codemodel.definitions.IDefinition;
import com.adobe.flexbuilder.codemodel.project.IProject;
import com.adobe.flexbuilder.codemodel.tree.IFileNode;
import com.adobe.flexbuilder.designmodel.ModelEditException;
import com.adobe.flexbuilder.mxmlmodel.IComponentInstance;

public class CodeModelUtils
{
	private CodeModelUtils()
	{
	}

	/** The class the file declares, or null when the code model knows none. */
	public static IClass getCodeModelClassForFile(IFile file)
	{
		// The lock keeps the project and its file nodes stable while they are walked.
		synchronized (CMFactory.getLockObject())
		{
			IProject project = CMFactory.getManager().getProjectForFile(file.getLocation());
			IFileNode node = project == null ? null : project.findFileNodeInProject(file.getLocation());
			// Several top-level definitions may exist; the first class found is returned, and any
			// other kind of definition is passed over.
			if (node != null)
				for (IDefinition def : node.getAllTopLevelDefinitions(true, true))
					if (def instanceof IClass)
						return (IClass)def;
			return null;
		}
	}

	/**
	 * The host component of a skin class: its [HostComponent], or the first one an ancestor
	 * declares; null for no class or a skin without one.
	 */
	public static String getHostComponentClass(IClass skinClass)
	{
		if (skinClass == null)
			return null;
		synchronized (CMFactory.getLockObject())
		{
			// The first class in ancestry order that names a host component wins.
			for (IClass c : skinClass.getAncestry())
				if (c.getHostComponentName() != null)
					return c.getHostComponentName();
			return null;
		}
	}

	/**
	 * Makes a valid ActionScript identifier of a name: other characters become '_', a leading
	 * digit gets a '_' before it, and a reserved word gets a trailing '_'. Null or a name with
	 * no letter or digit gives null.
	 */
	public static String mungeToASIdentifier(String name)
	{
		if (name == null)
			return null;
		StringBuilder result = new StringBuilder();
		boolean hasContent = false;
		for (int i = 0; i < name.length(); i++)
		{
			char c = name.charAt(i);
			boolean ok = Character.isLetterOrDigit(c) || c == '_' || c == '$';
			// Only letters and digits count as content, so "_$" or "--" gives null even though '_'
			// and '$' are kept.
			hasContent |= Character.isLetterOrDigit(c);
			// Example: "my-button 2" becomes "my_button_2".
			result.append(ok ? c : '_');
		}
		if (!hasContent)
			return null;
		// Example: "3d" becomes "_3d", since an identifier may not begin with a digit.
		if (Character.isDigit(result.charAt(0)))
			result.insert(0, '_');
		// The analyzer decides what is valid; for a reserved word such as "class" the result
		// becomes "class_".
		if (!CMFactory.getASIdentifierAnalyzer().isValidIdentifierName(result.toString()))
			result.append('_');
		return result.toString();
	}

	/** Stamps the application's backgroundColor (e.g. "#FFFFFF"); a null color leaves it as it is. */
	public static void setApplicationBackgroundColor(IComponentInstance appRoot, String color) throws ModelEditException
	{
		// Only the property is written; the edit is not wrapped in an undo transaction here.
		if (color != null)
			appRoot.setProperty("backgroundColor", color);
	}
}
