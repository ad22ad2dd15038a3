// Stand-in for the host IDE's MXML model: a transition between two view states.
package com.adobe.flexbuilder.mxmlmodel;

public interface ITransition
{
	String getFromState();
	String getToState();
}
