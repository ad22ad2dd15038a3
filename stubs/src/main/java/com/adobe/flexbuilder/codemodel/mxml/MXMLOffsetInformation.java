// Stand-in for the host IDE code model: MXMLOffsetInformation, what lies at one offset of an MXML document.
package com.adobe.flexbuilder.codemodel.mxml;

import org.eclipse.jface.text.IDocument;

import com.adobe.flexbuilder.codemodel.common.IMXMLDataProvider;

public class MXMLOffsetInformation
{
	private final int offset;
	private final MXMLTagData tagData;
	private MXMLTagAttributeData attribute;

	/** The document's parsed MXML is used when it provides one, else its text is parsed. */
	public MXMLOffsetInformation(int offset, IDocument document)
	{
		this.offset = offset;
		MXMLData data = document instanceof IMXMLDataProvider ? ((IMXMLDataProvider)document).getMXMLData() : new MXMLData(document.get());
		MXMLTagData tag = data.findTagContainingOffset(offset);
		tagData = tag != null && offset < tag.getEnd() ? tag : null;
		if (tagData != null)
			for (MXMLTagAttributeData a : tagData.getAttributeDatas())
				if (offset >= a.getStart() && offset < a.getEnd())
					attribute = a;
	}

	/** The start tag holding the offset, or null when the offset is not inside a start tag. */
	public MXMLTagData getTagData()
	{
		return tagData;
	}

	public String getAttributeName()
	{
		return attribute == null ? null : attribute.getName();
	}

	public boolean isInsideAttribute()
	{
		return attribute != null;
	}

	/** True between the end of the tag name and the '>'. */
	public boolean isInsideAttributeList()
	{
		return tagData != null && offset >= tagData.getNameEnd();
	}
}
