// Stand-in for the host IDE code model: IDefinitionOccurrence, an occurrence of a known definition.
package com.adobe.flexbuilder.codemodel.search;

import com.adobe.flexbuilder.codemodel.definitions.IDefinition;

public interface IDefinitionOccurrence extends IOccurrence
{
	/** The innermost function around the occurrence, else its class. */
	IDefinition getContainer();

	/** True where the definition itself is declared. */
	boolean isDeclaration();

	/** True for the id attribute of the MXML tag that declares the instance. */
	boolean isInstance();
}
