// Stand-in for the host IDE's com.adobe.flexide.fcproject.FCDataListUtils (the real one is not available): called members only.
package com.adobe.flexide.fcproject;

public class FCDataListUtils
{
	public static class BindableProperty
	{
	}
}
