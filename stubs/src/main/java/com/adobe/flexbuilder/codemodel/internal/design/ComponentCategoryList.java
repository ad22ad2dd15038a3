// Stand-in for the host IDE code model: ComponentCategoryList, the component groups of a project.
package com.adobe.flexbuilder.codemodel.internal.design;

import java.util.ArrayList;
import java.util.List;

import com.adobe.flexbuilder.codemodel.internal.CMClass;
import com.adobe.flexbuilder.codemodel.internal.CMProject;

public class ComponentCategoryList
{
	private final CMProject project;

	ComponentCategoryList(CMProject project)
	{
		this.project = project;
	}

	/** The classes written in the project's own sources, as they are now. */
	public ComponentCategory getCustomComponents()
	{
		List<ComponentDescriptor> list = new ArrayList<ComponentDescriptor>();
		for (CMClass c : project.getClasses())
			list.add(new ComponentDescriptor(c));
		return new ComponentCategory(list);
	}
}
