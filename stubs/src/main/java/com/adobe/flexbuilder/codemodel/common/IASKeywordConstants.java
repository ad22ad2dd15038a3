// Stand-in for the host IDE code model: IASKeywordConstants, ActionScript keywords.
package com.adobe.flexbuilder.codemodel.common;

public interface IASKeywordConstants
{
	String CONST = "const";
	String PROTECTED = "protected";
	String PUBLIC = "public";
	String RETURN = "return";
	String STATIC = "static";
	String VOID = "void";
}
