// Stand-in for the host IDE's design type registry: the type info of each item, through the filter.
package com.adobe.flexide.designitems.types;

import com.adobe.flexbuilder.mxmlmodel.IMXMLItem;
import com.adobe.flexbuilder.project.actionscript.IActionScriptProject;

public class DesignTypeRegistry
{
	private final IActionScriptProject myProject;
	private IDesignTypeFilter myFilter;

	public DesignTypeRegistry(IActionScriptProject project)
	{
		myProject = project;
	}

	public IDesignTypeFilter getTypeFilter() { return myFilter; }
	public void setTypeFilter(IDesignTypeFilter filter) { myFilter = filter; }

	/** The item's class as the type to create, as the filter changes it. */
	public DesignTypeInfo getTypeInfo(IMXMLItem item, boolean offscreen)
	{
		DesignTypeInfo info = new DesignTypeInfo();
		info.typeToCreate = item.getAsClass();
		if (myFilter != null)
		{
			myFilter.itemRefreshing(item);
			info = myFilter.filterTypeInfo(item, info, offscreen);
		}
		return info;
	}
}
