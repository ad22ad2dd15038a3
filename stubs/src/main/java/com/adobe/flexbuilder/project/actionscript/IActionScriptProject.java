// SHIM (owned by helper "proj"): the members the code model and the design tool stand-ins use.
package com.adobe.flexbuilder.project.actionscript;

public interface IActionScriptProject
{
	org.eclipse.core.resources.IProject getProject();

	IMutableActionScriptProjectSettings getProjectSettingsClone();

	void setProjectDescription(IMutableActionScriptProjectSettings settings, org.eclipse.core.runtime.IProgressMonitor monitor) throws org.eclipse.core.runtime.CoreException;

	org.eclipse.core.resources.IContainer[] getSourceContainers();

	org.eclipse.core.resources.IFile getMainApplication();
}
