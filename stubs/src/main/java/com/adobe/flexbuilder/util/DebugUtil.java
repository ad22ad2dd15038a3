// Stand-in for the host IDE's utilities: whether unit tests run (-Dthermo.unittests, -Dthermo.artboardtests, -Dthermo.testlabel).
package com.adobe.flexbuilder.util;

public class DebugUtil
{
	public static boolean isRunningThermoUnitTests() { return Boolean.getBoolean("thermo.unittests"); }
	public static boolean isRunningArtBoardTests() { return Boolean.getBoolean("thermo.artboardtests"); }
	public static String getCurrentUnitTestLabel() { return System.getProperty("thermo.testlabel", ""); }
}
