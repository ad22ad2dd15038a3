// Stand-in for the host IDE's MXML model: a component holding child components.
package com.adobe.flexbuilder.mxmlmodel;

public interface IContainerInstance extends IComponentInstance
{
}
