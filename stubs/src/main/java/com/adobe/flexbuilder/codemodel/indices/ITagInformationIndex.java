// Stand-in for the host IDE code model: ITagInformationIndex (project index "tagInfo"), tag information by tag name.
package com.adobe.flexbuilder.codemodel.indices;

import org.eclipse.jface.text.IDocument;

import com.adobe.flexbuilder.codemodel.common.XMLName;

public interface ITagInformationIndex
{
	/** Null when the tag names no class known to the project or the framework; the document may be null. */
	ITagInformation getTagInformation(XMLName tagName, IDocument document);
}
