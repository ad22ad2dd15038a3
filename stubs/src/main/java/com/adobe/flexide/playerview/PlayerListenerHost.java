/*
 * Stand-in for the host IDE's player callback host: passes a movie's call to each listener's public
 * method of that name that takes the call's parameters as an ArrayList<String>.
 */
package com.adobe.flexide.playerview;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class PlayerListenerHost
{
	private final List<IPlayerListener> myListeners = new CopyOnWriteArrayList<IPlayerListener>();

	public void addPlayerListener(IPlayerListener inListener)
	{
		myListeners.add(inListener);
	}

	public void removePlayerListener(IPlayerListener inListener)
	{
		myListeners.remove(inListener);
	}

	/** Returns false when no listener has a callback of that name. */
	public boolean dispatch(String inName, ArrayList<String> inParams) throws Exception
	{
		boolean found = false;
		for (IPlayerListener listener : myListeners)
			for (Method m : listener.getClass().getMethods())
				if (m.getName().equals(inName) && m.getParameterCount() == 1 && m.getParameterTypes()[0] == ArrayList.class)
				{
					m.setAccessible(true);
					m.invoke(listener, inParams);
					found = true;
				}
		return found;
	}
}
