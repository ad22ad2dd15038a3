// Stand-in for the host IDE's design model: where a model came from.
package com.adobe.flexbuilder.designmodel;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;

public interface IDesignModelContext
{
	IFile getFile();
	IProject getProject();
}
