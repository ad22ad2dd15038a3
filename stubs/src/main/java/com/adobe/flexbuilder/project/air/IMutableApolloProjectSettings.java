/*
 * Stand-in for the host IDE's project model (plain and working; called members only).
 */
package com.adobe.flexbuilder.project.air;

import com.adobe.flexbuilder.project.actionscript.IMutableActionScriptProjectSettings;

public interface IMutableApolloProjectSettings extends IMutableActionScriptProjectSettings
{
}
