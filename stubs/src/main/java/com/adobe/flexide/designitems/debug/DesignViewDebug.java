// Stand-in for the host IDE's design view debug switches and the objects a debugger looks at.
package com.adobe.flexide.designitems.debug;

public class DesignViewDebug
{
	public static boolean option_EnablePlayerTrace;
	public static boolean option_EnableActionScriptDebugging;
	public static boolean option_EnableThumbnails = true;
	public static boolean option_EnableObjectTracker;
	public static boolean option_DisableTraceCallsDuringUnitTests;
	public static Object ourHostObject;
	public static Object ourActiveSurface;
}
