// Stand-in for the host IDE code model: ISearchIndex (project index "searchIndex"), finds occurrences of definitions.
package com.adobe.flexbuilder.codemodel.indices;

import com.adobe.flexbuilder.codemodel.definitions.IDefinition;
import com.adobe.flexbuilder.codemodel.definitions.IDefinitionLink;
import com.adobe.flexbuilder.codemodel.search.IOccurrence;
import com.adobe.flexbuilder.codemodel.search.SearchFilter;
import com.adobe.flexbuilder.codemodel.search.SearchScope;

public interface ISearchIndex
{
	IOccurrence[] getOccurrences(IDefinition definition, SearchScope scope, SearchFilter filter);

	IOccurrence[] getOccurrences(IDefinitionLink link, SearchScope scope, SearchFilter filter);
}
