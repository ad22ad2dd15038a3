// Stand-in for the host IDE's MXML model: an item of a base model (a state view of it is not one).
package com.adobe.flexbuilder.mxmlmodel;

public interface MXMLItem extends IBaseMXMLItem
{
}
