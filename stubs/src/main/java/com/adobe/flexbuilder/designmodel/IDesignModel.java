// Stand-in for the host IDE's design model: a document as a tree of items.
package com.adobe.flexbuilder.designmodel;

import org.eclipse.core.resources.IFile;

public interface IDesignModel
{
	/** A place among the children of an item. */
	interface IModelPosition
	{
		IDesignItem parent();
		int getIndex();
		/** The item the position was taken from (or the one at it). */
		IDesignItem item();
		/** A new instance of the class put at this position. */
		com.adobe.flexbuilder.mxmlmodel.IComponentInstance newInstance(String className) throws ModelEditException;
		com.adobe.flexbuilder.mxmlmodel.IComponentInstance newInstance(String className, int flags) throws ModelEditException;
	}
	/** Called before and after an item's children are visited. */
	interface IDesignModelVisitor
	{
		void preVisit(IDesignItem item);
		void postVisit(IDesignItem item);
	}
	/** Called once per item; the result says whether to go on, skip the item's children or stop. */
	/** Called once per item, in document order; false stops the walk. */
	interface IDesignModelVisitorInterruptible
	{
		boolean visit(IDesignItem item);
	}
	interface IDesignModelVisitor2
	{
		enum VisitResult { Continue, SkipChildren, StopImmediately }
		VisitResult visit(IDesignItem item);
		/** Whether the tags of the private namespace (and fx:Private) are visited too. */
		default boolean wantPrivateTags() { return true; }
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
	boolean contains(IDesignItem item);
	com.adobe.flexbuilder.mxmlmodel.INamespaceHelper getNamespaceHelper();
}
