/*
 * Stand-in for the host IDE's player runner (SHIM: the package is owned by helper art): keeps the
 * player going until stopped or until the time in seconds has passed.
 */
package com.adobe.flexbuilder.utils.osnative;

public interface IPlayerRunner
{
	void start(double inSeconds);

	void stop();
}
