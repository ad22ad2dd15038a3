// SHIM (owned by helper "proj"): the one member the code model stand-in uses.
package com.adobe.flexbuilder.project.actionscript;

public interface IActionScriptProject
{
	org.eclipse.core.resources.IProject getProject();
}
