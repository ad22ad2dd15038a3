/*
 * Stand-in for the host IDE's runner that lets the embedded player run for a while (osnative):
 * start runs the player's work until stop is called or the time runs out.
 */
package com.adobe.flexbuilder.utils.osnative;

public interface IPlayerRunner
{
	/** Runs until stop() or until maxSeconds have passed. */
	public void start(double maxSeconds);

	public void stop();
}
