// Stand-in for the host IDE code model: ITypedNode, a node declared with a type.
package com.adobe.flexbuilder.codemodel.internal.tree;

import com.adobe.flexbuilder.codemodel.tree.IASNode;

public interface ITypedNode extends IASNode
{
	/** The definition of the declared type, or null when it is not known. */
	IASNode getTypeNode();
}
