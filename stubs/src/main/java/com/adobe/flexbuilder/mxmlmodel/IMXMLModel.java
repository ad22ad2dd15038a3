// Stand-in for the host IDE's MXML model: a document model (base or state view).
package com.adobe.flexbuilder.mxmlmodel;

import com.adobe.flexbuilder.designmodel.IDesignModelPrivate;
import com.adobe.flexbuilder.designmodel.ModelEditException;

public interface IMXMLModel extends IDesignModelPrivate
{
	IComponentInstance getRoot();
	IBaseMXMLModel getBaseModel();
	boolean contains(IMXMLItem item);
	INamespaceHelper getNamespaceHelper();
	InsertionPositionProvider getInsertionPositionProvider();
	IMXMLItem getPrivateTag();
	IMXMLItem getOrCreatePrivateTag() throws ModelEditException;
}
