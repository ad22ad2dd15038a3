// Stand-in for the host IDE's MXML model: an element holding character data.
package com.adobe.flexbuilder.mxmlmodel;

public interface IDataElement extends IMXMLItem
{
	String getCharacterData();
}
