// Stand-in for the host IDE's MXML model: a design layer seen in a view state.
package com.adobe.flexbuilder.mxmlmodel;

class StatefulDesignLayer extends StatefulComponentInstance implements IDesignLayer
{
	StatefulDesignLayer(StatefulMXMLModel view, Item base) { super(view, base); }
	public String getLayerName() { String n = getPrivateAttribute(MXMLModel.DT_NS, "userLabel"); return n == null ? "" : n; }
	public void setLayerName(String name) { setPrivateAttribute(MXMLModel.DT_NS, "userLabel", name); }
}
