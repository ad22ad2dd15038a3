package com.adobe.thermo.artboard;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

/**
 * Plug-in activator; keeps the single shared instance that getDefault and the static helpers use.
 */
public class Activator extends AbstractUIPlugin {
	
	/**
	 * The constructor
	 */
	public Activator() {
		ourPlugin = this;
	}
	
	/**
	 * This method is called upon plug-in activation
	 */
	public void start(BundleContext context) throws Exception {
		super.start(context);
		ArtBoardOptions.checkConfigurationOptions();
	}
	
	/**
	 * This method is called when the plug-in is stopped
	 */
	public void stop(BundleContext context) throws Exception {
		// Cleared before super.stop, so from here on getDefault returns null and log must not be
		// called.
		ourPlugin = null;
		super.stop(context);
	}

	/**
	 * Help log error
	 */
	public static void log(String inMessage, Throwable inError)
	{
		// Precondition: the plug-in is active; ourPlugin is null before construction and after
		// stop.
		ourPlugin.getLog().log(new Status(IStatus.ERROR,ourPlugin.getBundle().getSymbolicName(), 1,inMessage, inError));
	}

	/**
	 * Gets plugin
	 */
	public static Activator getDefault() {
		return ourPlugin;
	}

	/**
	 * helps load a file from the bundle
	 * @param relativePath relative bundle path
	 * @return input stream. Is null if file not found.
	 */
	public static InputStream getBundledFileContents(String relativePath) {
		URL url = getDefault().getBundle().getEntry(relativePath);
		if (url == null) return null;

		try {
			// The bundle entry URL is converted to a local file URL before opening; an I/O failure
			// is logged and reported as null, the same as a missing entry.
			url = FileLocator.toFileURL(url);
			return url.openStream();
		}
		catch (IOException ioe) {
			log("Can't find media file", ioe);
			return null;
		}
	}

	//The shared instance
	static private Activator ourPlugin;
}
