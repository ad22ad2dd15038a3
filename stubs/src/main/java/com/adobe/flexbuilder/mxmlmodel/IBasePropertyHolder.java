// Stand-in for the host IDE's MXML model: a base item with named properties.
package com.adobe.flexbuilder.mxmlmodel;

public interface IBasePropertyHolder extends IPropertyHolder, IBaseMXMLItem
{
}
