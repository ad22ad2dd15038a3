// Stand-in for the host IDE's MXML model: an item with text.
package com.adobe.flexbuilder.mxmlmodel;

public interface IStringData
{
	String getStringData();
	void setStringData(String data);
}
