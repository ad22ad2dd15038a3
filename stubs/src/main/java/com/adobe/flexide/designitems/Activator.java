// Stand-in for the host IDE's design items plug-in: its log.
package com.adobe.flexide.designitems;

import com.adobe.flexbuilder.util.logging.GlobalLog;

public class Activator
{
	public static void log(String message, Throwable t)
	{
		GlobalLog.log(message, t);
	}
}
