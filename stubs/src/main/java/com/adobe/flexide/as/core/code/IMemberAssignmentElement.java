// Stand-in for the host IDE's ActionScript code elements: "a.member = value".
package com.adobe.flexide.as.core.code;

public interface IMemberAssignmentElement extends IMemberAccessElement
{
	/** The assigned value's source text (a literal keeps its quotes). */
	String getValue();
}
