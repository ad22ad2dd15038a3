// Stand-in for the host IDE's MXML model: a place among an item's child tags.
package com.adobe.flexbuilder.mxmlmodel;

import com.adobe.flexbuilder.designmodel.IDesignItem;
import com.adobe.flexbuilder.designmodel.IDesignModel;

class ModelPosition implements IDesignModel.IModelPosition
{
	final MXMLItem parent;
	final int index;
	ModelPosition(MXMLItem parent, int index) { this.parent = parent; this.index = index; }
	public IDesignItem parent() { return parent; }
	public int getIndex() { return index; }
}
