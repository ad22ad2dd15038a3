// Stand-in for the host IDE code model: IClassNameIndex (project index "className"), classes by qualified name.
package com.adobe.flexbuilder.codemodel.indices;

import com.adobe.flexbuilder.codemodel.definitions.IClass;

public interface IClassNameIndex
{
	/** The project's or the framework's class of that name, or null. */
	IClass getByQualifiedName(String qualifiedName);
}
