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
	IMXMLItem findItemByID(String id);
	java.util.Set<IMXMLItem> findItemsByID(String id);
	java.util.List<IComponentInstance> findComponentInstanceByClassname(String className);
	java.util.List<IMXMLItem> findElementsByName(com.adobe.flexbuilder.codemodel.common.XMLName name);
	String generateAutoNumberedValue(String attribute, String base);
	IInstanceHolder getDeclarationsTag();
	IComponentInstance newDeclarationItem(String className);
	IMXMLItem newRootLanguageTag(com.adobe.flexbuilder.codemodel.common.XMLName name);
	Object copyToBytes(java.util.List<? extends IMXMLItem> items);
	com.adobe.flexbuilder.designmodel.DesignModelSelection pasteFromBytes(com.adobe.flexbuilder.designmodel.IDesignModel.IModelPosition position, Object bytes);
	boolean moveSelection(com.adobe.flexbuilder.designmodel.DesignModelSelection selection, Object options, com.adobe.flexbuilder.designmodel.IDesignModel.IModelPosition position) throws com.adobe.flexbuilder.designmodel.ModelEditException;
	void registerPostPasteProcessor(IPostPasteProcessor p);
	void copy(java.util.List<? extends IMXMLItem> items, String[] extras);
	void cut(java.util.List<? extends IMXMLItem> items, String[] extras) throws com.adobe.flexbuilder.designmodel.ModelEditException;
	boolean canPaste();
	com.adobe.flexbuilder.codemodel.definitions.IClass getCodeModelClass(boolean unused);
	com.adobe.flexbuilder.designmodel.DesignModelSelection paste(com.adobe.flexbuilder.designmodel.IDesignModel.IModelPosition position);
	IComponentInstance newComponentInstance(com.adobe.flexbuilder.codemodel.common.XMLName tag, int flags, com.adobe.flexbuilder.designmodel.IDesignModel.IModelPosition position) throws com.adobe.flexbuilder.designmodel.ModelEditException;
	<T extends com.adobe.flexbuilder.designmodel.IDesignItem> java.util.List<T> sortIntoDocumentOrder(java.util.List<T> items);
	INamespaceHelper getNamespaceHelper();
	InsertionPositionProvider getInsertionPositionProvider();
	IMXMLItem getPrivateTag();
	IMXMLItem getOrCreatePrivateTag() throws ModelEditException;
}
