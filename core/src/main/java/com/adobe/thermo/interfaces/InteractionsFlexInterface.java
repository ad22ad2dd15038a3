/*
 * Holds one shared instance forwarding interactions panel commands; canAddInteractions uses ask,
 * so only a Boolean TRUE reply allows adding.
 */
package com.adobe.thermo.interfaces;

import org.eclipse.swt.graphics.Point;

/** Java's calls to the interactions panel's movie. */
public class InteractionsFlexInterface extends FlexInterface
{
	private static final InteractionsFlexInterface ourInstance = new InteractionsFlexInterface();

	public static InteractionsFlexInterface getInstance()
	{
		return ourInstance;
	}

	public boolean canAddInteractions()
	{
		return ask("canAddInteractions");
	}

	public void endTargetingSession()
	{
		call("endTargetingSession");
	}

	public void scrollToSelectedActionSequence()
	{
		call("scrollToSelectedActionSequence");
	}

	/** Opens the interaction editor at that screen point. */
	public void showEditor(Point inLocation)
	{
		// Sent as two plain ints rather than the SWT Point; a null point throws before anything is
		// sent.
		call("showEditor", inLocation.x, inLocation.y);
	}
}
