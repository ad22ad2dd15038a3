// SHIM stand-in (owned by helper "code")
package com.adobe.flexbuilder.codemodel.indices;

public interface ITagInformation
{
	com.adobe.flexbuilder.codemodel.definitions.IClass getClassForTag();
}
