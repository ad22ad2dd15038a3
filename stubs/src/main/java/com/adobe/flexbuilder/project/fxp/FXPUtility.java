// SHIM (owned by helper "proj"): unpacking a project file.
package com.adobe.flexbuilder.project.fxp;

public class FXPUtility
{
	public static com.adobe.flexbuilder.project.actionscript.IActionScriptProject expandFXP(java.io.File fxp) throws FXPException, java.io.IOException, org.eclipse.core.runtime.CoreException
	{
		return null;
	}
}
