// Stand-in for the host IDE's MXML model: the XML tag behind an item.
package com.adobe.flexbuilder.mxmlmodel;

import com.adobe.flexbuilder.codemodel.common.XMLName;
import com.adobe.flexbuilder.designmodel.IDesignModel.IModelPosition;
import com.adobe.flexbuilder.designmodel.ModelEditException;

public interface ITag
{
	/** A namespace declared on a tag. */
	class PrefixInfo
	{
		public final String prefix, nameSpace;
		public PrefixInfo(String prefix, String nameSpace) { this.prefix = prefix; this.nameSpace = nameSpace; }
	}
	com.adobe.flexbuilder.designmodel.Range getOpenRange();
	com.adobe.flexbuilder.designmodel.Range getCloseRange();
	java.util.List<PrefixInfo> getPrefixes();
	String findPrefix(String namespace);
	String ensureNamespaceHasPrefix(XMLName name, IMXMLModel model, String prefix, boolean onThisTag);
	XMLName getName();
	String getQName();
	String getAttributeStringValue(String name);
	String getAttributeStringValue(XMLName name);
	void setAttribute(String name, String value);
	void setAttribute(XMLName name, String value);
	ITag newChildTag(XMLName name, IModelPosition position, int flags) throws ModelEditException;
	void maybeOptimizeCloseTag();
	String getPrivateAttribute(String namespace, String name);
	void setPrivateAttribute(String namespace, String name, String value);
	void removePrivateAttribute(String namespace, String name);
	java.util.Map<String, String> getAttributes();
}
