/*
 * Holds one shared instance; canEditStates uses ask, so only a Boolean TRUE reply means yes, while
 * the other two commands ignore any reply.
 */
package com.adobe.thermo.interfaces;

/** Java's calls to the states panel's movie. */
public class StatesUIBridge extends FlexInterface
{
	private static final StatesUIBridge ourInstance = new StatesUIBridge();

	public static StatesUIBridge getInstance()
	{
		return ourInstance;
	}

	public boolean canEditStates()
	{
		return ask("canEditStates");
	}

	public void newBlankState()
	{
		call("newBlankState");
	}

	public void duplicateCurrentState()
	{
		call("duplicateCurrentState");
	}
}
