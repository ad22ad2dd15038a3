// SHIM stand-in (owned by helper "code")
package com.adobe.flexbuilder.codemodel.project;

public interface IProject
{
	Object getIndex(String name);
	com.adobe.flexbuilder.codemodel.tree.IFileNode findFileNodeInProject(org.eclipse.core.runtime.IPath location);
}
