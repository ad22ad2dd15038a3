// Stand-in for the host IDE's com.adobe.flexide.fcproject.InteractionUtils (the real one is not available): called members only.
package com.adobe.flexide.fcproject;

public class InteractionUtils
{
	public static class InteractionsReferenceCache
	{
	}

	public interface ITarget
	{
	}
}
