// SHIM (remote owns this stand-in): the player callback host's dispatch only.
package com.adobe.flexide.playerview;

import java.util.ArrayList;

public class PlayerListenerHost
{
	public boolean dispatch(String inName, ArrayList<String> inParams) throws Exception
	{
		return false;
	}
}
