// Stand-in for the host IDE code model: IClass, a class of the project or of the framework.
package com.adobe.flexbuilder.codemodel.definitions;

import com.adobe.flexbuilder.codemodel.tree.IScopedNode;

public interface IClass extends IType, IScopedNode
{
	/** Qualified name of the superclass, or null for Object. */
	String getBaseClassName();

	/** This class, its superclass, and so on up to the last one known (Object). */
	IClass[] getAncestry();

	/** True when this class is, extends or implements the class or interface named. */
	boolean isInstanceOf(String qualifiedName);

	IDefinition getMemberByName(String name, ASDefinitionFilter filter);

	IDefinition[] getAllMembers(ASDefinitionFilter filter);

	/** For an MXML class the .mxml file; the same as getContainingFilePath. */
	String getContainingSourceFilePath();

	/** The host component a skin class declares with [HostComponent], or null. */
	String getHostComponentName();
}
