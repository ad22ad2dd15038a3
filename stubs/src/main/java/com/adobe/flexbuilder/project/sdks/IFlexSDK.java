/*
 * Stand-in for the host IDE's project model (plain and working; called members only).
 */
package com.adobe.flexbuilder.project.sdks;

import com.adobe.flexbuilder.project.actionscript.IMutableActionScriptProjectSettings;

import org.osgi.framework.Version;

public interface IFlexSDK
{
	String getName();

	Version getVersion();

	ThemeFetcher getThemeFetcher(IMutableActionScriptProjectSettings settings);

	/** An implementation of {@code type} that needs the given features of this SDK, or null. */
	Object createSDKDependentImplementation(Class<?> type, Object context, FlexSDKFeature[] features);
}
