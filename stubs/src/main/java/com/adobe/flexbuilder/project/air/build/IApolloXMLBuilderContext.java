/*
 * Stand-in for the host IDE's desktop (AIR) projects and packaging: plain and working, called
 * members only. The desktop runtime is not rebuilt; a package is a zip with the descriptor.
 */
package com.adobe.flexbuilder.project.air.build;

import com.adobe.flexbuilder.project.air.IApolloProject;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;

/** What a descriptor build works on and reports to. */
public interface IApolloXMLBuilderContext
{
	IApolloProject getApolloProject();

	IContainer getOutputContainer();

	IFile getOutputDebugSWFFile(IFile application);

	IFile getOutputReleaseSWFFile(IFile application);

	void logError(IFile application, String message);
}
