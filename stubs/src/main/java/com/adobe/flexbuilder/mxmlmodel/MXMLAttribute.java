// Stand-in for the host IDE's MXML model: a property of a base item written as an attribute (prefixed ones are private attributes).
package com.adobe.flexbuilder.mxmlmodel;

class MXMLAttribute extends MXMLProperty implements IAttribute
{
	MXMLAttribute(MXMLModel model, Item owner, String name) { super(model, owner, name); }

	static MXMLAttribute of(MXMLModel model, Item owner, String name)
	{
		return name.indexOf(':') > 0 ? new Private(model, owner, name) : new MXMLAttribute(model, owner, name);
	}

	static class Private extends MXMLAttribute implements IPrivateAttribute
	{
		Private(MXMLModel model, Item owner, String name) { super(model, owner, name); }
		public com.adobe.flexbuilder.codemodel.common.XMLName getName() { return new com.adobe.flexbuilder.codemodel.common.XMLName(parent.uri(prefix()), localName()); }
	}
}
