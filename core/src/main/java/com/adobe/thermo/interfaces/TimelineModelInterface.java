/*
 * Forwards timeline changes to the movie, optionally batched. Every notifier goes through send,
 * which calls at once while mySuspended is zero and otherwise keeps the call as a list whose first
 * element is the method name; resumeNotifications replays those lists when the count returns to
 * zero. getTransitionDummyStateName bypasses send because it needs its answer now.
 */
package com.adobe.thermo.interfaces;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Java's calls to the timeline panel's movie. Between suspendNotifications and the matching
 * resumeNotifications the change notifications are held, each once, and then sent in order;
 * cancelNotifications drops the held ones.
 */
public class TimelineModelInterface extends FlexInterface
{
	private static final TimelineModelInterface ourInstance = new TimelineModelInterface();

	/**
	 * Nesting depth of suspendNotifications; each resume undoes one, and a resume at zero is
	 * ignored.
	 */
	private int mySuspended;
	private final List<List<Object>> myHeld = new ArrayList<List<Object>>();

	public static TimelineModelInterface getInstance()
	{
		return ourInstance;
	}

	public synchronized void suspendNotifications()
	{
		mySuspended++;
	}

	public synchronized void resumeNotifications()
	{
		// Example: suspend, suspend, resume leaves 1 and sends nothing; the second resume reaches
		// 0 and flushes the held calls.
		if (mySuspended > 0 && --mySuspended == 0)
		{
			for (List<Object> n : myHeld)
				call((String)n.get(0), n.subList(1, n.size()).toArray());
			myHeld.clear();
		}
	}

	public synchronized void cancelNotifications()
	{
		myHeld.clear();
	}

	private synchronized void send(Object... inCall)
	{
		List<Object> n = Arrays.asList(inCall);
		if (mySuspended == 0)
			call((String)inCall[0], n.subList(1, n.size()).toArray());
		else if (!myHeld.contains(n))
			myHeld.add(n);
	}

	public void actionSequenceListChanged()
	{
		send("actionSequenceListChanged");
	}

	public void actionSequenceListEntryChanged(Object inSequenceId)
	{
		send("actionSequenceListEntryChanged", inSequenceId);
	}

	public void transitionListChanged()
	{
		send("transitionListChanged");
	}

	public void transitionListEntryChanged(Object inFromState, Object inToState)
	{
		send("transitionListEntryChanged", inFromState, inToState);
	}

	public void effectBarAdded(String inBarId)
	{
		send("effectBarAdded", inBarId);
	}

	public void effectBarChanged(String inBarId)
	{
		send("effectBarChanged", inBarId);
	}

	public void effectBarDeleted(String inBarId)
	{
		send("effectBarDeleted", inBarId);
	}

	public void effectBarSelectionChanged()
	{
		send("effectBarSelectionChanged");
	}

	public void listSelectionChanged()
	{
		send("listSelectionChanged");
	}

	public void previewStatusChanged(Object inEnabled, Object inPreviewing)
	{
		send("previewStatusChanged", inEnabled, inPreviewing);
	}

	public String getTransitionDummyStateName(Object inRootClass)
	{
		return (String)call("getTransitionDummyStateName", inRootClass);
	}
}
