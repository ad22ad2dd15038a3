// Stand-in for the host IDE code model: ComponentCategory, a group of components.
package com.adobe.flexbuilder.codemodel.internal.design;

import java.util.List;

public class ComponentCategory
{
	private final List<ComponentDescriptor> components;

	ComponentCategory(List<ComponentDescriptor> components)
	{
		this.components = components;
	}

	public List<ComponentDescriptor> getComponents()
	{
		return components;
	}
}
