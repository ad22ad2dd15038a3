// Stand-in for the host IDE's ActionScript code elements: one parsed statement or block of a function body.
package com.adobe.flexide.as.core.document;

import com.adobe.flexide.as.core.code.IElementVisitor;

public interface IElement
{
	/** Visits the element; when the visitor returns true, its children in order; then postVisit. */
	void accept(IElementVisitor visitor);
}
