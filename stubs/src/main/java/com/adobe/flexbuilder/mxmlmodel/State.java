// Stand-in for the host IDE's MXML model: an s:State tag.
package com.adobe.flexbuilder.mxmlmodel;

class State extends ComponentInstance implements IState
{
	State(MXMLModel model, String qname) { super(model, qname); }
	public String getStateName() { return attrs.get("name"); }
}
