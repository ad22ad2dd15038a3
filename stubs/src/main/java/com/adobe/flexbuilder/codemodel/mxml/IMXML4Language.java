// SHIM stand-in (owned by helper "code")
package com.adobe.flexbuilder.codemodel.mxml;

public interface IMXML4Language
{
	IMXML4Language INSTANCE = null;
}
