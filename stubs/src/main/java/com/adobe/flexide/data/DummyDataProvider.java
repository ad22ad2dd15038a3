// Stand-in for the host IDE's com.adobe.flexide.data.DummyDataProvider (the real one is not available): called members only.
package com.adobe.flexide.data;

public class DummyDataProvider
{
	public static class ASString
	{
	}

	public static class ASObject
	{
	}

	public static class ASDummyDataObject
	{
	}

	public interface IASSerializable
	{
	}

	public interface IDataRenderingHelper
	{
	}
}
