// SHIM stand-in (owned by helper "code")
package com.adobe.flexbuilder.codemodel.internal;

public class CodeModel
{
	public com.adobe.flexbuilder.codemodel.project.IProject getProjectFor(org.eclipse.core.resources.IProject p) { return null; }
}
