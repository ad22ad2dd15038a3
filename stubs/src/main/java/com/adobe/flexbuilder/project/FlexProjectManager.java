// SHIM (owned by helper "proj"): the project model lookup.
package com.adobe.flexbuilder.project;

public class FlexProjectManager
{
	public static com.adobe.flexbuilder.project.actionscript.IActionScriptProject getActionScriptOrFlexProject(org.eclipse.core.resources.IProject project)
	{
		return null;
	}
}
