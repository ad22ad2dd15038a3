// Stand-in for the host IDE code model: IScopedNode, a node that opens a scope of definitions.
package com.adobe.flexbuilder.codemodel.tree;

import java.util.List;

import com.adobe.flexbuilder.codemodel.definitions.IDefinition;

public interface IScopedNode extends IASNode
{
	/** The definitions declared directly in this scope. */
	List<IDefinition> getScope();
}
