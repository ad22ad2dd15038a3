// Stand-in for the host IDE's MXML model: a component tag (base or state view).
package com.adobe.flexbuilder.mxmlmodel;

import com.adobe.flexbuilder.codemodel.common.XMLName;
import com.adobe.flexbuilder.designmodel.IDesignModel.IModelPosition;
import com.adobe.flexbuilder.designmodel.ModelEditException;

public interface IComponentInstance extends IInstance, IPropertyHolder, IInstanceHolder, IMixedContentItem
{
	IMXMLModel getComponentDefinition();
	void coalesceRedundantProperties(boolean allStates);
	IArray getArrayAccessor(String name);
	/** On a component the private attribute is always writable. */
	void setPrivateAttribute(String namespace, String name, String value);
	boolean isVisual();
	com.adobe.flexbuilder.codemodel.definitions.IClass getCodeModelClass();
	com.adobe.flexbuilder.codemodel.indices.ITagInformation getTagInformation();
	/** The property that child tags which are not properties set. */
	String getDefaultPropertyName();
	String getFilteredPropertyStringValue(String name);
	java.util.List<IMXMLItem> getNonPropertyChildren();
	void setPropertyInAllStates(String name, String value) throws ModelEditException;
	void setPropertyInAllStates(String name, double value) throws ModelEditException;
	IComponentInstance newPropertyValue(String name, XMLName tag, int flags) throws ModelEditException;
	IMixedContentHost newMixedContentPropertyValue(String name) throws ModelEditException;
	IComponentInstance newComponentInstance(XMLName tag, int flags, IModelPosition position) throws ModelEditException;
}
