// Stand-in for the host IDE code model: IFileNode, the node of one source file.
package com.adobe.flexbuilder.codemodel.tree;

import com.adobe.flexbuilder.codemodel.definitions.IDefinition;

public interface IFileNode extends IASNode
{
	/** The definitions the file declares at top level (its class); both flags as the callers pass them. */
	IDefinition[] getAllTopLevelDefinitions(boolean includeIncludedFiles, boolean includeNonPublic);
}
