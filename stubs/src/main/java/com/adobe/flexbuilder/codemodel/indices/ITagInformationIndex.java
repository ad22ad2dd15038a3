// SHIM stand-in (owned by helper "code")
package com.adobe.flexbuilder.codemodel.indices;

public interface ITagInformationIndex
{
	ITagInformation getTagInformation(com.adobe.flexbuilder.codemodel.common.XMLName n, org.eclipse.jface.text.IDocument d);
}
