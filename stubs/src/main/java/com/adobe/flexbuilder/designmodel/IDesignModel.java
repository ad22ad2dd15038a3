// Stand-in for the host IDE's design model: a document as a tree of items.
package com.adobe.flexbuilder.designmodel;

import org.eclipse.core.resources.IFile;

public interface IDesignModel
{
	/** A place among the children of an item. */
	interface IModelPosition
	{
		IDesignItem getParentItem();
		int getIndex();
	}
	interface IDesignModelVisitor
	{
		/** Returns false to skip the item's children. */
		boolean preVisit(IDesignItem item);
		void postVisit(IDesignItem item);
	}
	interface IDesignModelVisitor2 extends IDesignModelVisitor
	{
	}
	IDesignItem getRootItem();
	void addModelListener(IDesignModelListener listener);
	void removeModelListener(IDesignModelListener listener);
	void beginEditBatch();
	void endEditBatch();
	IDesignModelContext getContext();
	ITextProvider getTextProvider();
	boolean isValid();
	IFile getFile();
	void visit(IDesignModelVisitor visitor);
}
