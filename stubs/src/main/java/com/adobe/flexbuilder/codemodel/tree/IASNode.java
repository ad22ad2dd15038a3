// Stand-in for the host IDE code model: IASNode, a node of a parsed ActionScript/MXML file with its offsets.
package com.adobe.flexbuilder.codemodel.tree;

public interface IASNode
{
	IASNode getParent();

	IASNode[] getChildren();

	int getChildCount();

	int getStart();

	int getEnd();
}
