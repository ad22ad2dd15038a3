// Stand-in for the host IDE's MXML model: tag names for classes in a document or project.
package com.adobe.flexbuilder.mxmlmodel;

import com.adobe.flexbuilder.codemodel.common.XMLName;

public interface INamespaceHelper
{
	XMLName getTagForClass(String qualifiedClassName);
	String getApplicationClassName();
	String getLanguageNamespace();
	String getLanguagePrefix();
	/** The MXML 2009 language. */
	com.adobe.flexbuilder.codemodel.mxml.IMXML4Language getCoreLanguage();
}
