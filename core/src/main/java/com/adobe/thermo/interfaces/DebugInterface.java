/*
 * Holds one shared instance; getTotalMemory passes the collect-first flag and casts the movie's
 * reply to Double, so a null reply comes back as null.
 */
package com.adobe.thermo.interfaces;

/** Java's calls to the movies' debugging aids. */
public class DebugInterface extends FlexInterface
{
	private static final DebugInterface ourInstance = new DebugInterface();

	public static DebugInterface getInstance()
	{
		return ourInstance;
	}

	public Double getTotalMemory(boolean inCollectFirst)
	{
		return (Double)call("getTotalMemory", inCollectFirst);
	}
}
