// Stand-in for the host IDE's MXML model: a property of a base item, written as an attribute or as a child tag.
package com.adobe.flexbuilder.mxmlmodel;

import com.adobe.flexbuilder.designmodel.ModelEditException;

class MXMLProperty extends AbstractProperty implements IBaseMXMLProperty, IDataElement, MXMLItem
{
	final boolean attr;
	/** A child tag property. */
	MXMLProperty(MXMLModel model, String qname) { super(model, qname); attr = false; }
	/** The property of an attribute of owner. */
	MXMLProperty(MXMLModel model, Item owner, String name) { super(model, name); attr = true; parent = owner; }
	public MXMLModel getModel() { return model; }
	public IBaseMXMLItem getParent() { return (IBaseMXMLItem)parent; }
	public String getCharacterData() { return getStringValue(); }
	/** Drops the property so that the component's default applies. */
	public void pushToDefaultValue() throws ModelEditException { remove(); }
}
