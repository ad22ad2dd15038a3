// SHIM stand-in (owned by helper "code")
package com.adobe.flexbuilder.codemodel.indices;

public interface IClassNameIndex
{
	com.adobe.flexbuilder.codemodel.definitions.IClass getByQualifiedName(String n);
}
