// Stand-in for the host IDE's MXML model: a tag that is neither component nor property (rich text tags, private fc: tags).
package com.adobe.flexbuilder.mxmlmodel;

class MixedContentTag extends Tag implements IMixedContentTag, MXMLItem
{
	MixedContentTag(MXMLModel model, String qname) { super(model, qname); }
	public MXMLModel getModel() { return model; }
	public IBaseMXMLItem getParent() { return (IBaseMXMLItem)parent; }
}
