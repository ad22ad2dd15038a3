// Stand-in for the host IDE code model: SearchScope, where a search looks.
package com.adobe.flexbuilder.codemodel.search;

import org.eclipse.core.runtime.IPath;

public class SearchScope
{
	private final IPath context;

	private SearchScope(IPath context)
	{
		this.context = context;
	}

	/** All source files of every project the code model knows; the path names the file or project searched from. */
	public static SearchScope createWorkspaceScope(IPath context)
	{
		return new SearchScope(context);
	}

	public IPath getContext()
	{
		return context;
	}
}
