// Stand-in for the host IDE's com.adobe.flexide.fcproject.FCConstraintChecker (the real one is not available): called members only.
package com.adobe.flexide.fcproject;

public class FCConstraintChecker
{
	public enum BoundsProperty
	{
	}

	public static class BoundsPropertyNames
	{
	}

	public enum ConstraintDirection
	{
	}
}
