// Stand-in for the host IDE's MXML model: a base item with named properties.
package com.adobe.flexbuilder.mxmlmodel;

public interface IBasePropertyHolder extends IPropertyHolder, IBaseMXMLItem
{
	IArray getArrayAccessor(String name);
	IComponentInstance newPropertyValue(String name, com.adobe.flexbuilder.codemodel.common.XMLName tag, int flags) throws com.adobe.flexbuilder.designmodel.ModelEditException;
}
