// Stand-in for the host IDE's design type info: how the board shows an item.
package com.adobe.flexide.designitems.types;

import java.util.Map;

public class DesignTypeInfo
{
	/** The class the board creates for the item. */
	public String typeToCreate;
	public String extensionClassName;
	public boolean ignoreChildren;
	/** Design-time data (overlays, badges) by name. */
	public Map<String, String> designData;
}
