// Stand-in for the host IDE's MXML model: a document model (base or state view).
package com.adobe.flexbuilder.mxmlmodel;

import com.adobe.flexbuilder.designmodel.IDesignModelPrivate;
import com.adobe.flexbuilder.designmodel.ModelEditException;

public interface IMXMLModel extends IDesignModelPrivate
{
	IComponentInstance getRoot();
	IBaseMXMLModel getBaseModel();
	/** The base item behind an item of this model (the item itself in a base model). */
	IBaseMXMLItem getBaseItem(IMXMLItem item);
	IBaseComponentInstance getBaseItem(IComponentInstance item);
	boolean contains(IMXMLItem item);
	IComponentInstance newComponentInstance(com.adobe.flexbuilder.codemodel.common.XMLName tag, int flags, com.adobe.flexbuilder.designmodel.IDesignModel.IModelPosition position) throws com.adobe.flexbuilder.designmodel.ModelEditException;
	<T extends com.adobe.flexbuilder.designmodel.IDesignItem> java.util.List<T> sortIntoDocumentOrder(java.util.List<T> items);
	INamespaceHelper getNamespaceHelper();
	InsertionPositionProvider getInsertionPositionProvider();
	IMXMLItem getPrivateTag();
	IMXMLItem getOrCreatePrivateTag() throws ModelEditException;
}
