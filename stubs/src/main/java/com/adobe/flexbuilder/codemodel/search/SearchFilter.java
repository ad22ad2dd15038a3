// Stand-in for the host IDE code model: SearchFilter, which occurrences a search reports.
package com.adobe.flexbuilder.codemodel.search;

public class SearchFilter
{
	private final boolean declarations, references, comments;

	public SearchFilter(boolean declarations, boolean references, boolean comments)
	{
		this.declarations = declarations;
		this.references = references;
		this.comments = comments;
	}

	public boolean includesDeclarations()
	{
		return declarations;
	}

	public boolean includesReferences()
	{
		return references;
	}

	/** Whether matches inside comments count. */
	public boolean includesComments()
	{
		return comments;
	}
}
