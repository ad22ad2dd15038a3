/*
 * Stand-in for the host IDE's native libraries plug-in: the "native" importers and font engine are
 * the Java stand-ins of this bundle, so a library's folder is the folder of this bundle.
 */
package com.adobe.flexide.nativelibs;

import java.io.IOException;

import org.eclipse.core.runtime.FileLocator;
import org.osgi.framework.Bundle;
import org.osgi.framework.FrameworkUtil;

public class NativeLibsPlugin
{
	/**
	 * Folder that holds the named native library, or null when it can't be found.
	 */
	public static String getPathForNativeLib(String libName)
	{
		Bundle bundle = FrameworkUtil.getBundle(NativeLibsPlugin.class);
		if (bundle == null)
			return null;
		try
		{
			return FileLocator.getBundleFile(bundle).getAbsolutePath();
		}
		catch (IOException e)
		{
			return null;
		}
	}
}
