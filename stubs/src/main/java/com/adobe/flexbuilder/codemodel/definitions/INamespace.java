// Stand-in for the host IDE code model: INamespace, a namespace definition.
package com.adobe.flexbuilder.codemodel.definitions;

public interface INamespace extends IDefinition
{
}
