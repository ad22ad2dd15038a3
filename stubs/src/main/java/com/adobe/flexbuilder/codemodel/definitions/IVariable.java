// Stand-in for the host IDE code model: IVariable, a variable, constant or MXML id definition.
package com.adobe.flexbuilder.codemodel.definitions;

public interface IVariable extends IDefinition
{
	/** The declared type as written (qualified for MXML ids). */
	String getVariableType();

	/** "var", "const" or "id" (declared by an MXML tag's id attribute). */
	String getVariableClassification();

	/** The class of the declared type; the cache may be null. */
	IClass resolveVariableType(ASDefinitionCache cache);
}
