// Stand-in for the host IDE's design model: a named value of an item (attribute or child tag).
package com.adobe.flexbuilder.designmodel;

public interface IProperty extends IDesignItem
{
	/** A String, or the item (component, array, mixed content host) the property holds. */
	Object getValue();
	String getStringValue();
	void remove() throws ModelEditException;
}
