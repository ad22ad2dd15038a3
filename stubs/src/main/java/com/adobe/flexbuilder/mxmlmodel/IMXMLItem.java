// Stand-in for the host IDE's MXML model: an item of a document model (base or state view).
package com.adobe.flexbuilder.mxmlmodel;

import java.util.List;

import com.adobe.flexbuilder.designmodel.IDesignItem;
import com.adobe.flexbuilder.designmodel.IDesignModel.IModelPosition;
import com.adobe.flexbuilder.designmodel.ModelEditException;

public interface IMXMLItem extends IDesignItem
{
	/** Called for an item before its children. */
	interface IDesignModelPreVisitor
	{
		void preVisit(com.adobe.flexbuilder.designmodel.IDesignItem item);
	}
	/** Visits this item and its child tags (not attributes), depth first. */
	void visitNonAttributes(IDesignModelPreVisitor visitor);
	List<IMXMLItem> getNonAttributeChildrenInDocumentOrder();
	String getID();
	IMXMLItem getFirstNonPropertyChild();
	void setID(String id);
	boolean isAncestorOf(com.adobe.flexbuilder.designmodel.IDesignItem item);
	boolean isVirtual();
	String toShortString();
	IMXMLItem findDescendantByID(String id);
	void setIncludedStates(java.util.Set<String> states, java.util.Set<String> allStates, boolean coalesce);
	IMXMLModel getModel();
	IMXMLItem getParent();
	List<IMXMLItem> getChildren();
	List<IMXMLItem> getNonAttributeChildren();
	IMXMLProperty getChildProperty(String name);
	IModelPosition getPosition(int where);
	ITag getTag();
	boolean isAttribute();
	boolean isInstanceOf(String className);
	String getAsClass();
	void remove() throws ModelEditException;
	String toDisplayString();
}
