// SHIM (remote owns this stand-in): the player callback interface.
package com.adobe.flexide.playerview;

import java.util.ArrayList;

public interface IPlayerListener
{
	default void layoutTasksCompleted(ArrayList<String> inParams)
	{
	}
}
