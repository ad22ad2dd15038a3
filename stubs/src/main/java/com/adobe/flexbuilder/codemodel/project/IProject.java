// Stand-in for the host IDE code model: IProject, the code model of one workspace project.
package com.adobe.flexbuilder.codemodel.project;

import org.eclipse.core.runtime.IPath;

import com.adobe.flexbuilder.codemodel.definitions.IClass;
import com.adobe.flexbuilder.codemodel.tree.IFileNode;

public interface IProject
{
	/** "className" (IClassNameIndex), "searchIndex" (ISearchIndex) or "tagInfo" (ITagInformationIndex). */
	Object getIndex(String name);

	/** The node of a source file of the project, by absolute location; null when it declares no class. */
	IFileNode findFileNodeInProject(IPath location);

	/** The class of the main application file. */
	IClass getApplicationRoot();

	ISpecification getSpecification();

	interface ISpecification
	{
		/** The project's location in the file system. */
		IPath getPath();
	}
}
