// Stand-in for the host IDE's MXML model: a component instance as seen in a view state.
package com.adobe.flexbuilder.mxmlmodel;

import com.adobe.flexbuilder.mxmlmodel.states.IStatefulComponentInstance;

class StatefulComponentInstance extends AbstractComponent implements IStatefulComponentInstance
{
	StatefulComponentInstance(StatefulMXMLModel view, Item base) { super(view, base); }
	public StatefulMXMLModel getModel() { return view; }
	public String getViewedState() { return view.state; }
	public void setViewedState(String state) { view.setViewedState(state); }
}
