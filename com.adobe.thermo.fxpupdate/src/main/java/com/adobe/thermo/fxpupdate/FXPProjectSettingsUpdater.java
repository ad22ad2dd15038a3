/*
 * Updates a project's settings for the target SDK by editing a clone of the settings and then
 * writing the clone back with setProjectDescription. After that, for a non-library project whose
 * FXP properties report version 4 or lower, it marks the current project as pure Catalyst in
 * FXPCommands.
 */
package com.adobe.thermo.fxpupdate;

import com.adobe.flexbuilder.project.IFlexBasedProject;
import com.adobe.flexbuilder.project.IFlexLibraryProject;
import com.adobe.flexbuilder.project.IFlexProject;
import com.adobe.flexbuilder.project.actionscript.IMutableActionScriptProjectSettings;
import com.adobe.flexbuilder.project.fxp.FXPProperties;
import com.adobe.flexide.fcproject.FCProjectCreator;
import com.adobe.thermo.core.fxp.FXPCommands;

public class FXPProjectSettingsUpdater
{
	private static final String SDK_NAME = "Flex 4.5";
	private static final String WIREFRAME_THEME_NAME = "wireframe";	

	static void update(IFlexBasedProject project, boolean fixLibs)
	throws Exception
	{
		IMutableActionScriptProjectSettings settings = project.getProjectSettingsClone();

		if (!SDK_NAME.equals(settings.getFlexSDKName()))
		{
			settings.setFlexSDKName(SDK_NAME);
			assert(settings.getFlexSDK() != null);
			FXPUpdateStats.getInstance().sdkNamesSet++;
		}
		
		if (fixLibs)
		{
			FCProjectCreator.filterSDKLibraryPath(settings);
		}
		
		if (project instanceof IFlexProject)
		{
			// The wireframe theme is looked up through the SDK on the settings, which by this
			// point carries the SDK_NAME value.
			settings.setFlexTheme(settings.getFlexSDK().getThemeFetcher(settings).getSDKTheme(WIREFRAME_THEME_NAME));
		}
		
		settings.setTargetPlayerVersion(IMutableActionScriptProjectSettings.USE_MINIMUM_PLAYER_FOR_SDK);
		settings.setValidateFlashCatalystCompatibility(true);
		project.setProjectDescription(settings, null);
		
		boolean isLibraryProject = project instanceof IFlexLibraryProject;
		
		FXPProperties fxpProps = FXPProperties.getFXPProperties(project.getProject());
		assert fxpProps != null;
		
		// This check runs after the settings are saved; for example version 4 sets the flag and
		// bumps the counter, while version 5 leaves both alone.
		if (!isLibraryProject && fxpProps.getVersion() <= 4)
		{
			// only Catalyst-authored projects are expected here
			assert("Catalyst".equals(fxpProps.getAuthoringTool()));
			
			assert(!fxpProps.getIsPureCatalystProject());
			
			FXPCommands.getInstance().setIsCurrentProjectPureCatalyst(true);
			FXPUpdateStats.getInstance().isPureCatalystProjectSettingsSet++;
		}
	}
}
