// Stand-in for the host IDE's MXML model: a property value an item gained or is about to lose.
package com.adobe.flexbuilder.mxmlmodel;

public interface IMXMLPropertyEventInfo
{
	enum Type { ADD, DELETE }
	IMXMLItem getItem();
	String getProperty();
	String getValue();
	Type getType();
}
