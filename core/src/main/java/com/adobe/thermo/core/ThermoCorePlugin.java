/*
 * Plug-in activator. start records the instance for the static getDefault and log. It hands
 * RemotingManager's handleRequest to ExternalPlayer as the handler for remoting requests. It also
 * registers a workbench listener that tells every lifecycle listener to disconnect before
 * shutdown.
 */
package com.adobe.thermo.core;

import com.adobe.flexide.embeddedplayer.ExternalPlayer;
import com.adobe.thermo.core.remoteobject.RemotingManager;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Plugin;
import org.eclipse.core.runtime.Status;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchListener;
import org.eclipse.ui.PlatformUI;
import org.osgi.framework.BundleContext;

/** The core plug-in: at its start the movies' remote-object calls are routed to the RemotingManager. */
public class ThermoCorePlugin extends Plugin
{
	public static final String PLUGIN_ID = "com.adobe.thermo.core";

	private static ThermoCorePlugin ourDefault;

	private final List<IThermoLifecycleListener> myLifecycleListeners = new CopyOnWriteArrayList<IThermoLifecycleListener>();

	public static ThermoCorePlugin getDefault()
	{
		return ourDefault;
	}

	public static void log(String inMessage, Throwable inError)
	{
		// Works only after start has set ourDefault.
		ourDefault.getLog().log(new Status(IStatus.ERROR, PLUGIN_ID, inMessage, inError));
	}

	public void addLifecycleListener(IThermoLifecycleListener inListener)
	{
		myLifecycleListeners.add(inListener);
	}

	@Override
	public void start(BundleContext inContext) throws Exception
	{
		super.start(inContext);
		// Set right after super.start, before the remoting handler is installed, so log can be
		// used by anything that handler triggers.
		ourDefault = this;
		ExternalPlayer.setRemotingHandler(RemotingManager.getInstance()::handleRequest);
		// The shutdown hook is registered only if the workbench is already running when the
		// plug-in starts; otherwise lifecycle listeners are never told of shutdown.
		if (PlatformUI.isWorkbenchRunning())
			PlatformUI.getWorkbench().addWorkbenchListener(new IWorkbenchListener()
			{
				public boolean preShutdown(IWorkbench inWorkbench, boolean inForced)
				{
					// Each listener gets its own try, so one that throws is logged and the rest
					// are still told.
					for (IThermoLifecycleListener listener : myLifecycleListeners)
						try
						{
							listener.disconnectUI();
						}
						catch (Exception e)
						{
							log("disconnectUI", e);
						}
					// Always true: shutdown is never vetoed, even when a listener failed.
					return true;
				}

				public void postShutdown(IWorkbench inWorkbench)
				{
				}
			});
	}
}
