/*
 * One shared registry the movies call through remote functions: dialogOpened notifies every
 * listener, and dialogClosed hands the movie's dismisser and data to the result handler that
 * modalOpened registered under the dialog's name. A modal dialog has to be registered with
 * modalOpened before the movie answers, since a close for a name with no handler is dropped.
 * Listeners and handlers live in concurrent collections, so registration and remote calls may come
 * from different threads.
 */
package com.adobe.thermo.core.flashviews;

import com.adobe.thermo.core.RemoteFunction;
import com.adobe.thermo.core.remoteobject.IRemoteObjectImplementation;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/** The movies' dialogs: told when one opens, and closes a modal one with the movie's answer. */
public class FlexDialogTracker implements IRemoteObjectImplementation
{
	public interface IDialogListener
	{
		void dialogOpened();
	}

	private static final FlexDialogTracker ourInstance = new FlexDialogTracker();

	private final List<IDialogListener> myListeners = new CopyOnWriteArrayList<IDialogListener>();
	/**
	 * One pending handler per dialog name; a second modalOpened with the same name replaces the
	 * first, which then is never closed.
	 */
	private final Map<String, FlexDialogResultHandler> myModals = new ConcurrentHashMap<String, FlexDialogResultHandler>();

	public static FlexDialogTracker getInstance()
	{
		return ourInstance;
	}

	public void addListener(IDialogListener inListener)
	{
		myListeners.add(inListener);
	}

	public void removeListener(IDialogListener inListener)
	{
		myListeners.remove(inListener);
	}

	/** A modal dialog of that name waits for its answer in inResult. */
	public void modalOpened(String inDialogName, FlexDialogResultHandler inResult)
	{
		myModals.put(inDialogName, inResult);
		// Modal dialogs notify the listeners the same way as dialogs the movies report.
		dialogOpened(inDialogName);
	}

	@RemoteFunction("dialogName")
	public void dialogOpened(String inDialogName)
	{
		// Listeners learn only that some dialog opened, not which one.
		for (IDialogListener listener : myListeners)
			listener.dialogOpened();
	}

	@RemoteFunction("dialogName,dismisser,data")
	public void dialogClosed(String inDialogName, String inDismisser, Map<String, Object> inData)
	{
		// Removed rather than read, so each handler is closed at most once; a repeated or unknown
		// close does nothing.
		FlexDialogResultHandler result = myModals.remove(inDialogName);
		if (result != null)
			result.close(inDismisser, inData);
	}
}
