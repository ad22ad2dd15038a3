// Stand-in for the host IDE code model: ComponentDescriptor, one component a project offers.
package com.adobe.flexbuilder.codemodel.internal.design;

import com.adobe.flexbuilder.codemodel.components.IComponentDescriptor;
import com.adobe.flexbuilder.codemodel.definitions.IClass;
import com.adobe.flexbuilder.codemodel.internal.CMClass;

public class ComponentDescriptor implements IComponentDescriptor
{
	private final CMClass cls;

	ComponentDescriptor(CMClass cls)
	{
		this.cls = cls;
	}

	public IClass getComponentClass()
	{
		return cls;
	}

	public String getFullyQualifiedClassName()
	{
		return cls.getQualifiedName();
	}

	public String getDisplayName()
	{
		return cls.getName();
	}

	/** The icon named by the class's [IconFile] metadata, relative to its file, or null. */
	public String getIconPath()
	{
		return cls.getIconFile();
	}
}
