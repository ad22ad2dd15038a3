// Stand-in for the host IDE's ActionScript code elements: a walker of parsed elements.
package com.adobe.flexide.as.core.code;

import com.adobe.flexide.as.core.document.IElement;

public interface IElementVisitor
{
	/** true goes on into the element's children. */
	boolean visit(IElement elem);

	void postVisit(IElement elem);
}
