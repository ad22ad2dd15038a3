// Stand-in for the host IDE's com.adobe.flexide.fcproject.FCFlexFilenames (the real one is not available): called members only.
package com.adobe.flexide.fcproject;

public class FCFlexFilenames
{
	public enum FileTypes
	{
	}

	public enum ConflictCheck
	{
	}
}
