// Stand-in for the host IDE's MXML model: a view state tag.
package com.adobe.flexbuilder.mxmlmodel;

public interface IState extends IBaseComponentInstance
{
	String getStateName();
}
