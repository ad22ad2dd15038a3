// SHIM (owned by helper "proj"): the settings type.
package com.adobe.flexbuilder.project.actionscript;

public interface IMutableActionScriptProjectSettings
{
}
