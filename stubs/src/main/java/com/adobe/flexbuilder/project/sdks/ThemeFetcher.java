/*
 * Stand-in for the host IDE's project model (plain and working; called members only).
 */
package com.adobe.flexbuilder.project.sdks;

/** Finds the themes an SDK ships; a theme is named by its path inside the SDK. */
public class ThemeFetcher
{
	private final IFlexSDK sdk;

	ThemeFetcher(IFlexSDK sdk)
	{
		this.sdk = sdk;
	}

	public String getSDKTheme(String name)
	{
		return "${SDK_THEMES}/" + sdk.getName() + "/" + name;
	}
}
