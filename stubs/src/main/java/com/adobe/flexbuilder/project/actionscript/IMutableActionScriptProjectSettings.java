/*
 * Stand-in for the host IDE's project model (plain and working; called members only).
 */
package com.adobe.flexbuilder.project.actionscript;

import com.adobe.flexbuilder.project.sdks.IFlexSDK;

public interface IMutableActionScriptProjectSettings
{
	/** Target player version that means "the minimum the SDK supports". */
	String USE_MINIMUM_PLAYER_FOR_SDK = "0.0.0";

	String getAdditionalCompilerArgs();

	void setAdditionalCompilerArgs(String args);

	void setDefaultLinkType(int linkType);

	String getFlexSDKName();

	void setFlexSDKName(String name);

	IFlexSDK getFlexSDK();

	void setFlexTheme(String theme);

	void setTargetPlayerVersion(String version);

	void setValidateFlashCatalystCompatibility(boolean validate);

	void setGenerateAccessibleSWF(boolean accessible);

	void setUseAIRConfig(boolean useAIRConfig);
}
