// SHIM stand-in (owned by helper "code")
package com.adobe.flexbuilder.codemodel.definitions;

public interface IDefinition
{
	String getQualifiedName();
	String getName();
	String getContainingFilePath();
}
