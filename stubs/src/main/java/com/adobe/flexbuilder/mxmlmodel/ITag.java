// Stand-in for the host IDE's MXML model: the XML tag behind an item.
package com.adobe.flexbuilder.mxmlmodel;

import com.adobe.flexbuilder.codemodel.common.XMLName;
import com.adobe.flexbuilder.designmodel.IDesignModel.IModelPosition;
import com.adobe.flexbuilder.designmodel.ModelEditException;

public interface ITag
{
	XMLName getName();
	String getQName();
	String getAttributeStringValue(String name);
	String getAttributeStringValue(XMLName name);
	void setAttribute(String name, String value);
	void setAttribute(XMLName name, String value);
	ITag newChildTag(XMLName name, IModelPosition position, int flags) throws ModelEditException;
	void maybeOptimizeCloseTag();
	java.util.Map<String, String> getAttributes();
}
