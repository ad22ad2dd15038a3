package com.adobe.thermo.fxg;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

public class FXGPlugin extends AbstractUIPlugin {
	
	public FXGPlugin()
	{
		// Stores the single instance for getDefault. Until this constructor runs, getDefault
		// returns null.
		plugin = this;
	}
	
	// This is called when the plugin is stopped. This is the place
	// to clean up global resources
	@Override
	public void stop(BundleContext context) throws Exception
	{
		// The instance is cleared before super.stop, so getDefault returns null from here on. log
		// and getMediaFileContents both need a live instance.
		plugin = null;
		super.stop(context);
	}
	
	@Override
	public void start(BundleContext context) throws Exception {
		super.start(context);
	}
	
	/**
	 * Used to lookup the single instance of this plugin.
	 * @return the plugin instance
	 */
	public static FXGPlugin getDefault() { return plugin; }
	
	/**
	 * The one instance of this plugin.
	 */
	private static FXGPlugin plugin = null;
	
	/**
	 * The ID of this plugin.
	 */
	public static final String PLUGIN_ID = "FXGPlugin"; //$NON-NLS-1$
	/**
	 * Logs a new message to the log associated with this plugin.
	 * @param inMessage The message that will be written to the log.
	 * @param inError The error that caused the logging to occur.
	 */
	public static void log( String inMessage, Throwable inError )
	{
		plugin.getLog().log( new Status( IStatus.ERROR, plugin.getBundle().getSymbolicName(), 1, inMessage, inError ) );
	}
	
	/**
	 * Resolves fileName under the bundle's media folder. It returns an open stream that the caller
	 * must close, or null after logging when the file cannot be opened.
	 */
	public static InputStream getMediaFileContents( String fileName )
	{
		URL url = getRawMediaFileURL( fileName );
		
		try
		{
			// Converts the bundle entry URL to a file: URL, extracting the entry to disk first if
			// the bundle is packed.
			url = FileLocator.toFileURL( url );
			return url.openStream();
		} catch ( IOException ioError )
		{
			log( "Can't find media file", ioError );
		}
		
		return null;
	}

	private static URL getRawMediaFileURL( String fileName )
	{
		return getDefault().getBundle().getEntry( "media/" + fileName );
	}
	

}
