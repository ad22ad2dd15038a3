// Stand-in for the host IDE's MXML model: a property of a base model.
package com.adobe.flexbuilder.mxmlmodel;

import com.adobe.flexbuilder.designmodel.ModelEditException;

public interface IBaseMXMLProperty extends IMXMLProperty, IBaseMXMLItem
{
	void pushToDefaultValue() throws ModelEditException;
	String getState();
}
