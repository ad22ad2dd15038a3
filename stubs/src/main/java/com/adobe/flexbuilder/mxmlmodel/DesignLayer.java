// Stand-in for the host IDE's MXML model: a fx:DesignLayer tag of a base model.
package com.adobe.flexbuilder.mxmlmodel;

public class DesignLayer extends ComponentInstance implements IDesignLayer
{
	DesignLayer(MXMLModel model, String qname) { super(model, qname); }
	public String getLayerName() { String n = getPrivateAttribute(MXMLModel.DT_NS, "userLabel"); return n == null ? "" : n; }
	public void setLayerName(String name) { setPrivateAttribute(MXMLModel.DT_NS, "userLabel", name); }
}
