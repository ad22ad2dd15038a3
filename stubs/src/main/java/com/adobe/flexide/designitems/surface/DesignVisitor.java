// Stand-in for the host IDE's com.adobe.flexide.designitems.surface.DesignVisitor (the real one is not available): called members only.
package com.adobe.flexide.designitems.surface;

public class DesignVisitor
{
	public interface IDynamicDataProvider
	{
	}
}
