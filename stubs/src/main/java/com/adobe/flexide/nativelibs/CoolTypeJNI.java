/*
 * Stand-in for the host IDE's CoolType font engine binding: Initialize builds the catalogue of
 * installed fonts (CoolTypeManager, read with java.awt) in the background.
 */
package com.adobe.flexide.nativelibs;

import com.adobe.flexide.fonts.CoolTypeManager;

public class CoolTypeJNI
{
	public static void Initialize(boolean useDeviceFonts, int bibAddressProc)
	{
		Thread t = new Thread(CoolTypeManager::getCatalogue, "Font catalogue");
		t.setDaemon(true);
		t.start();
	}
}
