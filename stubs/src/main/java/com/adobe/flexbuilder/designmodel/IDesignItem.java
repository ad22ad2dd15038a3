// Stand-in for the host IDE's design model: one node of a document tree.
package com.adobe.flexbuilder.designmodel;

import com.adobe.flexbuilder.codemodel.common.XMLName;

public interface IDesignItem
{
	XMLName getName();
	IDesignItem getParentItem();
	IDesignModel getDesignModel();
	int getDepth();
	int getOffset();
	int getLength();
	void visit(IDesignModel.IDesignModelVisitor visitor);
	java.util.List<? extends IDesignItem> getChildren();
	void remove() throws ModelEditException;
	IDesignItem getFirstNonPropertyChild();
	IDesignModel.IModelPosition getPosition(int where);
	boolean isAncestorOf(IDesignItem item);
}
