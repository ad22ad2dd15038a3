// Stand-in for the host IDE's MXML model: an item holding instances.
package com.adobe.flexbuilder.mxmlmodel;

import java.util.List;

import com.adobe.flexbuilder.designmodel.IDesignModel.IModelPosition;

public interface IInstanceHolder extends IMXMLItem
{
	List<IInstance> getInstances();
	IComponentInstance newInstance(String className, IModelPosition position);
	IModelPosition getInsertionPosition(int where);
	IModelPosition makeInsertionPosition();
}
