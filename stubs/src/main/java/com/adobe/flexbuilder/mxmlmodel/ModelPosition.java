// Stand-in for the host IDE's MXML model: a place among an item's child tags.
package com.adobe.flexbuilder.mxmlmodel;

import com.adobe.flexbuilder.designmodel.IDesignItem;
import com.adobe.flexbuilder.designmodel.IDesignModel;

class ModelPosition implements IDesignModel.IModelPosition
{
	final Item parent, item;
	final int index;
	/** The item is the child at index, at the end the last child: an item inside the parent while it has any. */
	ModelPosition(Item parent, int index) { this(parent, index, index < parent.kids.size() ? parent.kids.get(index) : parent.kids.isEmpty() ? parent : parent.kids.get(parent.kids.size() - 1)); }
	ModelPosition(Item parent, int index, Item item) { this.parent = parent; this.index = index; this.item = item; }
	public IDesignItem parent() { return parent; }
	public int getIndex() { return index; }
	public IDesignItem item() { return item; }
	public IComponentInstance newInstance(String className, int flags) { return newInstance(className); }
	/** The stateful model the position was taken in (null for the base model): a new instance is its item. */
	StatefulMXMLModel view;
	ModelPosition in(StatefulMXMLModel inView) { view = inView; return this; }
	public IComponentInstance newInstance(String className) { IComponentInstance c = parent.newInstance(className, this); return view == null ? c : (IComponentInstance)view.wrap((Item)c); }
}
