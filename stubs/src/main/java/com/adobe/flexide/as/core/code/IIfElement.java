// Stand-in for the host IDE's ActionScript code elements: "if (a.member == value) { ... }"; the
// compared member is the element's member access, the statements of the branch its children.
package com.adobe.flexide.as.core.code;

public interface IIfElement extends IBlockElement, IMemberAccessElement
{
	/** The compared value's source text (a literal keeps its quotes). */
	String getValue();
}
