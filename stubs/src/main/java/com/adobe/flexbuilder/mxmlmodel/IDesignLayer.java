// Stand-in for the host IDE's MXML model: a fx:DesignLayer tag.
package com.adobe.flexbuilder.mxmlmodel;

public interface IDesignLayer extends IComponentInstance
{
}
