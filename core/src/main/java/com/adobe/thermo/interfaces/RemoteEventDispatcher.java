/*
 * Holds one shared instance; dispatch sends an event name and its data as
 * "RemoteEventDispatcher.dispatch" and ignores any reply.
 */
package com.adobe.thermo.interfaces;

/** Sends events to the movies. */
public class RemoteEventDispatcher extends FlexInterface
{
	private static final RemoteEventDispatcher ourInstance = new RemoteEventDispatcher();

	public static RemoteEventDispatcher getInstance()
	{
		return ourInstance;
	}

	public void dispatch(String inEvent, Object inData)
	{
		call("dispatch", inEvent, inData);
	}
}
