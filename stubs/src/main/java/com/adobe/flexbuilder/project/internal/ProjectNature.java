// SHIM (owned by helper "proj"): the project natures.
package com.adobe.flexbuilder.project.internal;

public class ProjectNature
{
	public static final String ACTIONSCRIPT = "com.adobe.flexbuilder.project.actionscriptnature";
	public static final String FLEX = "com.adobe.flexbuilder.project.flexnature";
	public static final String LIBRARY = "com.adobe.flexbuilder.project.flexlibnature";

	public static void addNatures(org.eclipse.core.resources.IProject project, String... natures) throws org.eclipse.core.runtime.CoreException
	{
	}
}
