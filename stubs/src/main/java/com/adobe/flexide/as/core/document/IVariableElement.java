// Stand-in for the host IDE's ActionScript code elements: a local "var" or "const" declaration.
package com.adobe.flexide.as.core.document;

import com.adobe.flexide.as.core.code.IMemberAccessElement;

public interface IVariableElement extends IElement
{
	String getName();

	/** The declared type, or null. */
	String getType();

	/** The member access the variable is set to, or null when it has no such initializer. */
	IMemberAccessElement getInitializer();
}
