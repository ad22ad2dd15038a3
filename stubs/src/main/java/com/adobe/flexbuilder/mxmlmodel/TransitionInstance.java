// Stand-in for the host IDE's MXML model: a s:Transition tag (fromState, toState; * or none is any state).
package com.adobe.flexbuilder.mxmlmodel;

class TransitionInstance extends ComponentInstance implements ITransitionInstance
{
	TransitionInstance(MXMLModel model, String qname) { super(model, qname); }
	public String getFromState() { return attrs.get("fromState"); }
	public String getToState() { return attrs.get("toState"); }
}
