// Stand-in for the host IDE code model: IFunction, a function or accessor definition.
package com.adobe.flexbuilder.codemodel.definitions;

public interface IFunction extends IDefinition
{
	boolean isGetter();

	boolean isSetter();

	/** "member" for a class member, "local" for a function inside another. */
	String getFunctionClassification();
}
