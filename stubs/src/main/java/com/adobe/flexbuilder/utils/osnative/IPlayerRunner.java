package com.adobe.flexbuilder.utils.osnative;

/** SHIM (owned by helper art): runs the player until stopped or the time in seconds passes. */
public interface IPlayerRunner
{
	void start(double inSeconds);

	void stop();
}
