// Stand-in for the host IDE's MXML model: a property (attribute or child tag).
package com.adobe.flexbuilder.mxmlmodel;

import com.adobe.flexbuilder.designmodel.IProperty;

public interface IMXMLProperty extends IMXMLItem, IProperty
{
	String getPropertyName();
	IComponentInstance getComponent();
	String getFilteredStringValue();
}
