// Stand-in for the host IDE's utilities: XML string constants.
package com.adobe.flexbuilder.util;

public interface IXMLConstants
{
	String emptyString = "";
}
