// Stand-in for the host IDE code model: DefinitionLinkFactory, makes links to definitions.
package com.adobe.flexbuilder.codemodel.internal.definitions.links;

import com.adobe.flexbuilder.codemodel.definitions.IDefinition;
import com.adobe.flexbuilder.codemodel.definitions.IDefinitionLink;

public class DefinitionLinkFactory
{
	public static IDefinitionLink createLink(IDefinition definition)
	{
		return definition.getAdapter(IDefinitionLink.class);
	}
}
