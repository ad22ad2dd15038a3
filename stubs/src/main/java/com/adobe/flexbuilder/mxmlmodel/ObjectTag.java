// Stand-in for the host IDE's MXML model: the fx:Object tag of a base document model.
package com.adobe.flexbuilder.mxmlmodel;

class ObjectTag extends ComponentInstance implements IObjectTag
{
	ObjectTag(MXMLModel model, String qname) { super(model, qname); }
}
