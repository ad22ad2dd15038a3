// Stand-in for the host IDE's MXML model: a container seen in a view state.
package com.adobe.flexbuilder.mxmlmodel;

import java.util.List;

class StatefulContainerInstance extends StatefulComponentInstance implements IContainerInstance
{
	StatefulContainerInstance(StatefulMXMLModel view, Item base) { super(view, base); }
	public List<IMXMLItem> getContent() { return getNonPropertyChildren(); }
}
