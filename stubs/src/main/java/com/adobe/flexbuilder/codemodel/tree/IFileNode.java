// SHIM stand-in (owned by helper "code")
package com.adobe.flexbuilder.codemodel.tree;

public interface IFileNode
{
	com.adobe.flexbuilder.codemodel.definitions.IDefinition[] getAllTopLevelDefinitions(boolean a, boolean b);
}
