// SHIM stand-in (owned by helper "code")
package com.adobe.flexbuilder.codemodel.common;

public class CMFactory
{
	public static com.adobe.flexbuilder.codemodel.internal.CodeModel getManager() { return null; }
}
