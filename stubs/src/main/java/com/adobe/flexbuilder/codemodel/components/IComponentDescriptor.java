// Stand-in for the host IDE code model: IComponentDescriptor, a component offered to the user.
package com.adobe.flexbuilder.codemodel.components;

public interface IComponentDescriptor
{
	String getFullyQualifiedClassName();
}
