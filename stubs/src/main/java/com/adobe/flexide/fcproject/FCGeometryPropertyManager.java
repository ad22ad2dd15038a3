// Stand-in for the host IDE's com.adobe.flexide.fcproject.FCGeometryPropertyManager (the real one is not available): called members only.
package com.adobe.flexide.fcproject;

public class FCGeometryPropertyManager
{
	public interface IHasCompatibleGeometryResultHandler
	{
	}
}
