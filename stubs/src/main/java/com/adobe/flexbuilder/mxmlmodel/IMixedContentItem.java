// Stand-in for the host IDE's MXML model: an item that can sit in mixed content.
package com.adobe.flexbuilder.mxmlmodel;

public interface IMixedContentItem extends IMXMLItem
{
}
