// Stand-in for the host IDE's MXML model: a property holding several items.
package com.adobe.flexbuilder.mxmlmodel;

import com.adobe.flexbuilder.designmodel.IDesignModel.IModelPosition;

public interface IArray extends IMXMLItem, Iterable<IMXMLItem>
{
	IModelPosition getInsertionPosition(int where);
	int size();
	IMXMLItem get(int index);
	IModelPosition makeInsertionPosition();
	java.util.List<IInstance> getInstances();
	IComponentInstance newInstance(String className, IModelPosition position);
	IComponentInstance newInstance(String className, IModelPosition position, int flags);
}
