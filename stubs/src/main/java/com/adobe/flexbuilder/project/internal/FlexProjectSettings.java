/*
 * Stand-in for the host IDE's project model (plain and working; called members only).
 */
package com.adobe.flexbuilder.project.internal;

import com.adobe.flexbuilder.project.IMutableFlexLibraryProjectSettings;
import com.adobe.flexbuilder.project.sdks.FlexSDK;
import com.adobe.flexbuilder.project.sdks.IFlexSDK;

import java.util.Properties;

/**
 * Project settings as properties, kept in the project's .actionScriptProperties file.
 */
public class FlexProjectSettings implements IMutableFlexLibraryProjectSettings
{
	public final Properties props;

	public FlexProjectSettings(Properties props)
	{
		this.props = props;
	}

	public FlexProjectSettings(FlexProjectSettings other)
	{
		this((Properties)other.props.clone());
	}

	public String get(String key, String def)
	{
		return props.getProperty(key, def);
	}

	public String getAdditionalCompilerArgs()
	{
		return get("additionalCompilerArgs", "");
	}

	public void setAdditionalCompilerArgs(String args)
	{
		props.setProperty("additionalCompilerArgs", args);
	}

	public void setDefaultLinkType(int linkType)
	{
		props.setProperty("linkType", Integer.toString(linkType));
	}

	public String getFlexSDKName()
	{
		return get("flexSDK", FlexSDK.DEFAULT_NAME);
	}

	public void setFlexSDKName(String name)
	{
		props.setProperty("flexSDK", name);
	}

	public IFlexSDK getFlexSDK()
	{
		return FlexSDK.find(getFlexSDKName());
	}

	public void setFlexTheme(String theme)
	{
		props.setProperty("theme", theme);
	}

	public void setTargetPlayerVersion(String version)
	{
		props.setProperty("targetPlayerVersion", version);
	}

	public void setValidateFlashCatalystCompatibility(boolean validate)
	{
		props.setProperty("validateFlashCatalystCompatibility", Boolean.toString(validate));
	}

	public void setGenerateAccessibleSWF(boolean accessible)
	{
		props.setProperty("generateAccessible", Boolean.toString(accessible));
	}

	public void setUseAIRConfig(boolean useAIRConfig)
	{
		props.setProperty("useApolloConfig", Boolean.toString(useAIRConfig));
	}

	public void setIncludeClasses(String[] classes)
	{
		props.setProperty("includeClasses", String.join(" ", classes));
	}
}
