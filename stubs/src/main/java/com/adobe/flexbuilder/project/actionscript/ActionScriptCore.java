// SHIM (owned by helper "proj"): the one member UIModel uses.
package com.adobe.flexbuilder.project.actionscript;

public class ActionScriptCore
{
	public static IActionScriptProject getProject(org.eclipse.core.resources.IResource resource) { return resource == null ? null : resource::getProject; }
}
