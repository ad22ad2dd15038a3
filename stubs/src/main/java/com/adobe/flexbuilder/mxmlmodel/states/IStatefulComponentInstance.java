// Stand-in for the host IDE's MXML model: a component seen in a view state.
package com.adobe.flexbuilder.mxmlmodel.states;

import com.adobe.flexbuilder.mxmlmodel.IComponentInstance;
import com.adobe.flexbuilder.mxmlmodel.IStatefulMXMLItem;

public interface IStatefulComponentInstance extends IComponentInstance, IStatefulMXMLItem
{
	String getViewedState();
	/** Views the document in the named state (null: the base state); only the root's call matters. */
	void setViewedState(String state);
}
