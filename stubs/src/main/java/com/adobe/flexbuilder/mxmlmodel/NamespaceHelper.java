// Stand-in for the host IDE's MXML model: tag names for classes, from the standard namespaces.
package com.adobe.flexbuilder.mxmlmodel;

import com.adobe.flexbuilder.codemodel.common.XMLName;

class NamespaceHelper implements INamespaceHelper
{
	private final MXMLModel model;
	NamespaceHelper(MXMLModel model) { this.model = model; }

	public XMLName getTagForClass(String qname) { return new XMLName(ClassTable.namespaceOf(qname), qname.substring(qname.lastIndexOf('.') + 1)); }
	public String getApplicationClassName() { return "spark.components.Application"; }
	public String getLanguageNamespace() { return ClassTable.FX; }
	public com.adobe.flexbuilder.codemodel.mxml.IMXML4Language getCoreLanguage() { return com.adobe.flexbuilder.codemodel.mxml.IMXML4Language.INSTANCE; }

	public String getLanguagePrefix()
	{
		String p = model == null ? null : model.findPrefix(ClassTable.FX);
		return p != null ? p : NamespaceUtils.getSuggestedPrefixForNamespace(ClassTable.FX);
	}
}
