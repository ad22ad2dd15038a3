/*
 * Stand-in for the host IDE's player callback interface: a listener's public methods taking an
 * ArrayList<String> are the callbacks the movie calls by name (see PlayerListenerHost).
 */
package com.adobe.flexide.playerview;

import java.util.ArrayList;

public interface IPlayerListener
{
	default void layoutTasksCompleted(ArrayList<String> inParams)
	{
	}
}
