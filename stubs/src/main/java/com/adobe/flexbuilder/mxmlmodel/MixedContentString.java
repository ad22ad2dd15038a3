// Stand-in for the host IDE's MXML model: a run of text in mixed content (or a CDATA section, kept as written).
package com.adobe.flexbuilder.mxmlmodel;

class MixedContentString extends Item implements IMixedContentString, MXMLItem
{
	String text;
	final boolean raw;
	MixedContentString(MXMLModel model, String text, boolean raw) { super(model, "#text"); this.text = text; this.raw = raw; }
	public MXMLModel getModel() { return model; }
	public IBaseMXMLItem getParent() { return (IBaseMXMLItem)parent; }
	public String getStringData() { return raw ? text.substring(9, text.length() - 3) : text; }
	public void setStringData(String data) { model.setText(this, raw ? "<![CDATA[" + data + "]]>" : data); }
	public com.adobe.flexbuilder.codemodel.common.XMLName getName() { return new com.adobe.flexbuilder.codemodel.common.XMLName("", "#text"); }
	public String toDisplayString() { return getStringData(); }
}
