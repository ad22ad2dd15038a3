/*
 * Stand-in for the host IDE's project model (plain and working; called members only).
 */
package com.adobe.flexbuilder.project;

import com.adobe.flexbuilder.project.actionscript.IMutableActionScriptProjectSettings;

public interface IMutableFlexLibraryProjectSettings extends IMutableActionScriptProjectSettings
{
	void setIncludeClasses(String[] classes);
}
