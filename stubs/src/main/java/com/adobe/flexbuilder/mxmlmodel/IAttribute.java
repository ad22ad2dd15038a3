// Stand-in for the host IDE's MXML model: a property written as an attribute.
package com.adobe.flexbuilder.mxmlmodel;

public interface IAttribute extends IMXMLProperty
{
}
