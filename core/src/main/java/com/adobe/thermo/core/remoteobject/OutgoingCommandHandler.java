/*
 * Encodes a call with ExternalInterfaceEncoder, passes it synchronously to the player of the
 * FlashPanelsHostView singleton, and parses the XML answer with ExternalInterfaceParser; an answer
 * that opens with an exception element becomes an OutgoingCommandException naming the function.
 */
package com.adobe.thermo.core.remoteobject;

import com.adobe.thermo.core.flashviews.FlashPanelsHostView;

/** Sends Java's calls to the movies through the panels' player and reads their answers. */
public class OutgoingCommandHandler
{
	/** The movie refused the call. */
	public static class OutgoingCommandException extends RuntimeException
	{
		private static final long serialVersionUID = 1L;

		public OutgoingCommandException(String inMessage)
		{
			super(inMessage);
		}
	}

	/** Calls inFunction ("Object.method") in the movies; the answer's value (null when undefined). */
	public static Object call(String inFunction, Object... inArgs)
	{
		String answer = FlashPanelsHostView.getInstance().getPlayer().callFunction(ExternalInterfaceEncoder.request(inFunction, inArgs));
		if (answer.startsWith("<exception>"))
			throw new OutgoingCommandException(inFunction + ": " + ExternalInterfaceParser.instance.parseValue(answer.replace("exception>", "string>")));
		return ExternalInterfaceParser.instance.parseValue(answer);
	}
}
