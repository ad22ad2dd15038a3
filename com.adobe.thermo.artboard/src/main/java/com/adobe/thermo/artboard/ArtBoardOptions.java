package com.adobe.thermo.artboard;

import com.adobe.flexide.designitems.debug.DesignViewDebug;

import org.eclipse.core.runtime.Platform;

/**
 * Helper class to handle hidden preferences.
 *
 */
public class ArtBoardOptions {
	
	/**
	 * Reads the plugin's debug options and applies them at start time.
	 */
	public static void checkConfigurationOptions() {
		// Runs from Activator.start after super.start, so getDefault is set. An absent option
		// leaves its flag unchanged; any value other than "true" turns it off.
		String pluginName = Activator.getDefault().getBundle().getSymbolicName();
		
		// Check Trace Tracing Option
		String optionStr = Platform.getDebugOption(pluginName+"/Trace");
		if (optionStr != null) {
			DesignViewDebug.option_EnablePlayerTrace = optionStr.equals("true");
		}
		
		// ActionScript Debugging
		optionStr = Platform.getDebugOption(pluginName+"/ASDebugging");
		if (optionStr != null) {
			DesignViewDebug.option_EnableActionScriptDebugging = optionStr.equals("true");
		}
	}
	
}
