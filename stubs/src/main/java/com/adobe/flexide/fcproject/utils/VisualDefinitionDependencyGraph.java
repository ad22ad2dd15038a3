// Stand-in for the host IDE's graph of visual definitions: a project file points to the files
// defining the custom components and skins its document uses.
package com.adobe.flexide.fcproject.utils;

import com.adobe.flexbuilder.mxmlmodel.IBaseMXMLModel;
import com.adobe.flexbuilder.mxmlmodel.IComponentInstance;
import com.adobe.flexbuilder.mxmlmodel.IMXMLItem;
import com.adobe.flexbuilder.mxmlmodel.ModelUtils;
import com.adobe.flexbuilder.util.GraphUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

import org.eclipse.core.resources.IFile;

public abstract class VisualDefinitionDependencyGraph implements GraphUtil.IDirectedGraph<IFile>
{
	/** The document model of a project file, or null when it has none. */
	protected abstract IBaseMXMLModel getModel(IFile projectFile);

	/** Which definition files the graph follows: those that exist. */
	protected boolean filterDefinition(IFile definition)
	{
		return definition.exists();
	}

	/** The files defining the classes (the root's superclass included) and skin classes used in the file's document. */
	public Collection<IFile> getNextNodes(IFile projectFile)
	{
		Set<IFile> result = new LinkedHashSet<IFile>();
		IBaseMXMLModel model = getModel(projectFile);
		if (model != null && model.getRoot() != null)
			collect(model, model.getRoot(), result);
		return new ArrayList<IFile>(result);
	}

	private void collect(IBaseMXMLModel model, IMXMLItem item, Set<IFile> result)
	{
		if (item instanceof IComponentInstance)
		{
			IComponentInstance c = (IComponentInstance)item;
			for (String cls : new String[] { c.getAsClass(), c.getPropertyStringValue("skinClass") })
			{
				IFile f = cls == null ? null : ModelUtils.getDefinitionFile(model.getContext(), cls);
				if (f != null && filterDefinition(f))
					result.add(f);
			}
		}
		for (IMXMLItem child : item.getChildren())
			collect(model, child, result);
	}
}
