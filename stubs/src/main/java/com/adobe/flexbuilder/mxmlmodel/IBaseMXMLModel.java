// Stand-in for the host IDE's MXML model: the base model of a document.
package com.adobe.flexbuilder.mxmlmodel;

import com.adobe.flexbuilder.designmodel.IDesignModel.IModelPosition;

public interface IBaseMXMLModel extends IMXMLModel
{
	IModelPosition findInsertionPosition(IBaseMXMLItem parent, int index);
	boolean isDirty();
}
