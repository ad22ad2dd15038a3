// Stand-in for the host IDE's event handler utilities: the name of a generated event handler.
package com.adobe.flexide.mxml.core;

public class EventHandlerUtility
{
	/** "button1" and "click" give "button1_clickHandler". */
	public static String getHandlerName(String componentName, String eventName)
	{
		return componentName + "_" + eventName + "Handler";
	}
}
