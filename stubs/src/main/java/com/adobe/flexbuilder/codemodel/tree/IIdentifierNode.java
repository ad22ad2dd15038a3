// Stand-in for the host IDE code model: IIdentifierNode, a node that carries a name.
package com.adobe.flexbuilder.codemodel.tree;

public interface IIdentifierNode extends IASNode
{
	String getName();
}
