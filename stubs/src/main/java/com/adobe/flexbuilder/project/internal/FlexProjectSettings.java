// SHIM (owned by helper "proj"): the settings as properties.
package com.adobe.flexbuilder.project.internal;

public class FlexProjectSettings implements com.adobe.flexbuilder.project.actionscript.IMutableActionScriptProjectSettings
{
	public final java.util.Properties props = new java.util.Properties();

	public String get(String key, String def)
	{
		return props.getProperty(key, def);
	}
}
