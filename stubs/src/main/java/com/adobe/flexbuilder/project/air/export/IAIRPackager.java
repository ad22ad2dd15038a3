/*
 * Stand-in for the host IDE's desktop (AIR) projects and packaging: plain and working, called
 * members only. The desktop runtime is not rebuilt; a package is a zip with the descriptor.
 */
package com.adobe.flexbuilder.project.air.export;

import com.adobe.flexbuilder.project.actionscript.IActionScriptProject;

import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;

public interface IAIRPackager
{
	void init(IPath destination, IFile[] files, IFile applicationXml, IPath packageRoot, IActionScriptProject project);

	void setAIRI(boolean airi);

	void setCertificate(IPath certificate);

	void setCertificatePassword(String password);

	void setTimestampEnabled(boolean timestamp);

	void setProgressMonitor(IProgressMonitor monitor);

	/** Writes the package; the errors, none when it succeeded. */
	List<String> create();
}
