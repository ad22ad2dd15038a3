// Stand-in for the host IDE's MXML model: the base model of a document.
package com.adobe.flexbuilder.mxmlmodel;

import java.util.List;

import com.adobe.flexbuilder.designmodel.DesignModelSelection;
import com.adobe.flexbuilder.designmodel.IDesignModel.IModelPosition;
import com.adobe.flexbuilder.designmodel.ModelEditException;

public interface IBaseMXMLModel extends IMXMLModel
{
	IModelPosition findInsertionPosition(IMXMLItem parent, int index);
	IBaseComponentInstance getRoot();
	boolean isDirty();
	void addIdListener(IIdListener l);
	void removeIdListener(IIdListener l);
	/** Replaces the root tag by an empty one of the name (keeping the namespace declarations). */
	void newRoot(com.adobe.flexbuilder.codemodel.common.XMLName name) throws ModelEditException;
	/** Replaces the fx:Metadata of the document by the descriptors. */
	void setMetadata(List<IMetadataDescriptor> metadata) throws ModelEditException;
	DesignModelSelection calcSelection(org.eclipse.jface.text.ITextSelection selection);
	void refresh();
	/** Moves the selected items to position; returns the moved items. */
}
