// Stand-in for the host IDE's MXML model: a rich text tag.
package com.adobe.flexbuilder.mxmlmodel;

public interface IMixedContentTag extends IMixedContentItem, IMixedContentHost, ITag
{
	String getAttributeValue(String name);
	void removeAttribute(String name) throws com.adobe.flexbuilder.designmodel.ModelEditException;
}
