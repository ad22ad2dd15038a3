// Stand-in for the host IDE's MXML model: an fx:Object tag (a plain data object, e.g. a row of a list's data).
package com.adobe.flexbuilder.mxmlmodel;

public interface IObjectTag extends IComponentInstance
{
}
