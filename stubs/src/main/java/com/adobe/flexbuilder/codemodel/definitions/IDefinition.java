// Stand-in for the host IDE code model: IDefinition, a named declaration (class, function, variable ...).
package com.adobe.flexbuilder.codemodel.definitions;

import org.eclipse.core.runtime.IAdaptable;

import com.adobe.flexbuilder.codemodel.tree.IASNode;
import com.adobe.flexbuilder.codemodel.tree.IIdentifierNode;

/** getAdapter(IDefinitionLink.class) gives a link that survives reparsing. */
public interface IDefinition extends IIdentifierNode, IAdaptable
{
	String getQualifiedName();

	/** Absolute file system path of the file that declares it. */
	String getContainingFilePath();

	/** Start including modifiers and metadata before the name keyword. */
	int getSpanningStart();

	/** The nearest enclosing node of the given type, or null. */
	IASNode getAncestorOfType(Class<?> type);
}
