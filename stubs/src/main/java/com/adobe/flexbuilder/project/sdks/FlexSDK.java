/*
 * Stand-in for the host IDE's project model (plain and working; called members only).
 */
package com.adobe.flexbuilder.project.sdks;

import com.adobe.flexbuilder.project.actionscript.IMutableActionScriptProjectSettings;
import com.adobe.flexbuilder.project.air.export.AIRPackager;
import com.adobe.flexbuilder.project.air.export.IAIRPackager;

import java.util.Arrays;
import java.util.List;

import org.osgi.framework.Version;

/** The SDKs this stand-in has installed, by name and version. */
public class FlexSDK implements IFlexSDK
{
	public static final String DEFAULT_NAME = "Flex 4.5";

	/**
	 * A fixed list of three SDKs, unlike the host IDE, where the installed SDKs are those the user
	 * adds in its preferences.
	 */
	public static final List<FlexSDK> INSTALLED = Arrays.asList(new FlexSDK("Flex 4.5", new Version(4, 5, 0)),
			new FlexSDK("Flex 4.1", new Version(4, 1, 0)), new FlexSDK("Flex 4.0", new Version(4, 0, 0)));

	private final String name;
	private final Version version;

	private FlexSDK(String name, Version version)
	{
		this.name = name;
		this.version = version;
	}

	public static FlexSDK find(String name)
	{
		for (FlexSDK sdk : INSTALLED)
			if (sdk.name.equals(name))
				return sdk;
		return null;
	}

	public String getName()
	{
		return name;
	}

	public Version getVersion()
	{
		return version;
	}

	public ThemeFetcher getThemeFetcher(IMutableActionScriptProjectSettings settings)
	{
		return new ThemeFetcher(this);
	}

	public Object createSDKDependentImplementation(Class<?> type, Object context, FlexSDKFeature[] features)
	{
		return type == IAIRPackager.class ? new AIRPackager() : null;
	}
}
