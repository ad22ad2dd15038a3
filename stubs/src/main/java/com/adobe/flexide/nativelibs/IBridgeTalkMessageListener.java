/*
 * Stand-in for the host IDE's BridgeTalk message callback (nativelibs): gets the messages other
 * applications send to this one.
 */
package com.adobe.flexide.nativelibs;

public interface IBridgeTalkMessageListener
{
	public void handleBridgeTalkMessage(String sender, String message);
}
