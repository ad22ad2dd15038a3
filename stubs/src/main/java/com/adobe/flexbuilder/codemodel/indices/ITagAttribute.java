// Stand-in for the host IDE code model: ITagAttribute, a property, style or event that an MXML tag may set.
package com.adobe.flexbuilder.codemodel.indices;

public interface ITagAttribute
{
	String getName();

	/** The declared type, e.g. "Number", "String", "uint". */
	String getType();
}
