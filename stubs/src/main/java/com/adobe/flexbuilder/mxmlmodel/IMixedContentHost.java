// Stand-in for the host IDE's MXML model: an item holding text runs and rich text tags.
package com.adobe.flexbuilder.mxmlmodel;

import java.util.List;

import com.adobe.flexbuilder.designmodel.IDesignModel.IModelPosition;
import com.adobe.flexbuilder.designmodel.ModelEditException;

public interface IMixedContentHost extends IMXMLItem
{
	List<IMixedContentItem> getMixedContentChildren();
	IMixedContentString newChildString(String text, IModelPosition position);
	IMixedContentTag newChildTag(String localName, IModelPosition position) throws ModelEditException;
}
