// Stand-in for the host IDE code model: ITagInformation, what an MXML tag stands for and may set.
package com.adobe.flexbuilder.codemodel.indices;

import com.adobe.flexbuilder.codemodel.definitions.IClass;

public interface ITagInformation
{
	IClass getClassForTag();

	/** Properties, styles and events of the class and its ancestors. */
	ITagAttribute[] getTagAttributes();

	ITagAttribute getTagAttribute(String name);
}
