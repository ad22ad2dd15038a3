// Stand-in for the host IDE's MXML model: a container component (Group, Application, ...) of a base model.
package com.adobe.flexbuilder.mxmlmodel;

import java.util.List;

class ContainerInstance extends ComponentInstance implements IContainerInstance
{
	ContainerInstance(MXMLModel model, String qname) { super(model, qname); }
	public List<IMXMLItem> getContent() { return getNonPropertyChildren(); }
}
