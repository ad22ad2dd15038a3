// Stand-in for the host IDE's MXML model: an item with named properties.
package com.adobe.flexbuilder.mxmlmodel;

import java.util.List;

import com.adobe.flexbuilder.designmodel.ModelEditException;

public interface IPropertyHolder extends IMXMLItem
{
	IMXMLProperty getProperty(String name);
	boolean hasProperty(String name);
	String getPropertyStringValue(String name);
	Object getPropertyValue(String name);
	List<IMXMLProperty> getProperties();
	void setProperty(String name, String value) throws ModelEditException;
	void setProperty(String name, Double value) throws ModelEditException;
	IArray getArrayAccessor(String name);
	void setProperty(String name, double value) throws ModelEditException;
}
