// Stand-in for the host IDE's design model: where a model came from.
package com.adobe.flexbuilder.designmodel;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;

public interface IDesignModelContext
{
	IFile getFile();
	IProject getProject();
	/** The file a path names: relative to the document's folder, or to the project when it starts with /. */
	IFile getFile(String path);
	com.adobe.flexbuilder.mxmlmodel.INamespaceHelper getNamespaceHelper();
}
