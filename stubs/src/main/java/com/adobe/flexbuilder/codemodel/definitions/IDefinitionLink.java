// Stand-in for the host IDE code model: IDefinitionLink, a handle on a definition that survives reparsing.
package com.adobe.flexbuilder.codemodel.definitions;

public interface IDefinitionLink
{
	/** The definition as the code model now has it, or null when it is gone. */
	IDefinition resolveLink();
}
