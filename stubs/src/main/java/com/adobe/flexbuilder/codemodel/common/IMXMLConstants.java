// Stand-in for the host IDE code model: IMXMLConstants, MXML attribute value literals.
package com.adobe.flexbuilder.codemodel.common;

public interface IMXMLConstants
{
	String TRUE = "true";
	String FALSE = "false";
	String NULL = "null";
	String emptyString = "";
}
