// Stand-in for the host IDE's com.adobe.flexide.fcproject.FCPropertiesInfo (the real one is not available): called members only.
package com.adobe.flexide.fcproject;

public class FCPropertiesInfo
{
	public static class FCPropertyInfo
	{
	}
}
