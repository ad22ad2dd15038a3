// Stand-in for the host IDE code model: IASLanguageConstants, names of the ActionScript built-in types.
package com.adobe.flexbuilder.codemodel.common;

public interface IASLanguageConstants
{
	String Boolean = "Boolean";
	String Number = "Number";
	String String = "String";
	String _int = "int";
}
