// Stand-in for the host IDE code model: IType, a class or interface definition.
package com.adobe.flexbuilder.codemodel.definitions;

public interface IType extends IDefinition
{
}
