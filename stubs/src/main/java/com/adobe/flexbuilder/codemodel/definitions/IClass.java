// SHIM stand-in (owned by helper "code")
package com.adobe.flexbuilder.codemodel.definitions;

public interface IClass extends IDefinition
{
}
