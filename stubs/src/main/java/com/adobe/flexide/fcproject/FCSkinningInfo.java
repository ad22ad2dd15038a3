// Stand-in for the host IDE's com.adobe.flexide.fcproject.FCSkinningInfo (the real one is not available): called members only.
package com.adobe.flexide.fcproject;

public class FCSkinningInfo
{
	public static class CatalystSkinPartInfo
	{
	}

	public static class FCSkinningCache
	{
	}
}
