// Stand-in for the host IDE's com.adobe.flexide.fcproject.FCProjectCreator (the real one is not available): called members only.
package com.adobe.flexide.fcproject;

public class FCProjectCreator
{
	public static class CreateProjectException
	{
	}
}
