/*
 * Stand-in for the host IDE's BridgeTalk binding (nativelibs), the messaging between the desktop
 * design applications of one suite. This endpoint runs in process; no other application of the
 * suite exists on this platform, so none is reported installed and no message can be delivered.
 */
package com.adobe.flexide.nativelibs;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class BridgeTalkInterface
{
	private static final String MY_ID = "thermo";
	private static final List<IBridgeTalkMessageListener> s_listeners = new CopyOnWriteArrayList<IBridgeTalkMessageListener>();

	public static boolean isBridgeTalkInited()
	{
		return true;
	}

	public static String getMyBridgeTalkId()
	{
		return MY_ID;
	}

	/** The latest installed version of the application: "", none is installed. */
	public static String GetInstalledAppLatestVersion(String bridgeTalkId)
	{
		return "";
	}

	public static String GetDiagnostics()
	{
		return "BridgeTalk endpoint " + MY_ID + " (stand-in): no other application of the suite on this platform; "
				+ s_listeners.size() + " message listener(s)";
	}

	/** False: the message can't be delivered. */
	public static boolean SendMessage(String target, String body, String type)
	{
		return false;
	}

	public static boolean SendScript(String target, String script)
	{
		return false;
	}

	/** Nothing to bring to the front: the target does not run here. */
	public static void BringToFront(String target)
	{
	}

	public static void registerMessageListener(IBridgeTalkMessageListener listener)
	{
		s_listeners.add(listener);
	}

	public static void removeMessageListener(IBridgeTalkMessageListener listener)
	{
		s_listeners.remove(listener);
	}
}
