// Stand-in for the host IDE's MXML model: the inline states syntax (name.state).
package com.adobe.flexbuilder.mxmlmodel;

public class InlineStatesEncoder
{
	public static String getStateSpecificPropertyName(String property, String state) { return state == null ? property : property + "." + state; }
}
