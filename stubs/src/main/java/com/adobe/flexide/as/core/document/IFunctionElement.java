// Stand-in for the host IDE's ActionScript document model: a function to be written into a document.
package com.adobe.flexide.as.core.document;

public interface IFunctionElement
{
	void setName(String name);

	void setReturnType(String type);

	/** Adds a keyword (public, static, ...) written before "function". */
	void addModifier(String modifier);

	/** The statements between the braces. */
	void setBody(String body);

	void setIsGetter(boolean getter);

	/** The declaration's text, each line starting with the indent. */
	String toText(String indent);
}
