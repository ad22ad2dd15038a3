package com.adobe.thermo.datacollections;

import com.adobe.flexbuilder.codemodel.common.CMFactory;
import com.adobe.flexbuilder.mxmlmodel.IBaseComponentInstance;
import com.adobe.flexbuilder.mxmlmodel.IBaseMXMLModel;
import com.adobe.flexbuilder.mxmlmodel.IComponentInstance;
import com.adobe.flexbuilder.mxmlmodel.IMXMLItem;
import com.adobe.flexbuilder.mxmlmodel.IMXMLModel;
import com.adobe.flexbuilder.util.CollectionsUtil;
import com.adobe.flexbuilder.util.CollectionsUtil.IFilterFunction;
import com.adobe.thermo.core.workspace.WorkspaceManager;
import com.adobe.thermo.core.workspace.WorkspaceManager.ISkinHelper;
import com.adobe.thermo.utils.MXMLModelQueries;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.CoreException;

class ListUtils 
{
	/**
	 * Given a list, find the associated item renderer.	 
	 */
	static IBaseMXMLModel getListItemRenderer(IComponentInstance list)
	{
		// Chain: list, then skin file, then the "dataGroup" item in the skin, then the item
		// renderer file and its model. A missing link at any step gives null.
		ISkinHelper sh = WorkspaceManager.getInstance().getSkinHelper();
		IFile skinFile = sh.getSkinSourceInProject(list);
		if (skinFile != null)
		{
			IBaseMXMLModel skin = WorkspaceManager.getInstance().getBaseModelForProjectFile(skinFile);
			if (skin != null)
			{				
				// TODO: replace with search
				IMXMLItem dataGroup = skin.findItemByID("dataGroup");
				if (dataGroup instanceof IComponentInstance)
				{
					IFile irFile = sh.getItemRendererSourceInProject((IComponentInstance) dataGroup);
					if (irFile != null)
					{
						return WorkspaceManager.getInstance().getBaseModelForProjectFile(irFile);
					}
				}
			}
		}
		return null;
	}
	
	/**
	 * Find lists that use this item renderer.
	 * 
	 * @return Lists associated to the item renderer.  If none are found, an empty list is returned.
	 * 
	 * @throws CoreException Any core exceptions are rethrown.
	 */
	static List<IBaseComponentInstance> findAssociatedLists(IMXMLModel itemRenderer) throws CoreException
	{
		List<IBaseComponentInstance> result = new ArrayList<IBaseComponentInstance>();
		// One cache is shared by both queries, keyed by string.
		Map<String, IBaseMXMLModel> modelCache = new HashMap<String, IBaseMXMLModel>();
		
		// The code model lock is held across both queries and the filtering.
		synchronized(CMFactory.getLockObject())
		{	
			// TODO: cross-project check
			// First, find DataGroups that use the item renderer
			List<IBaseComponentInstance> dataGroups = MXMLModelQueries.findInstancesUsingFactory("spark.components.DataGroup", itemRenderer, "itemRenderer", modelCache);
			
			// Keep only DataGroup instances with the id "dataGroup".
			dataGroups = CollectionsUtil.filter(dataGroups, new IFilterFunction<IBaseComponentInstance>() {
				
				@Override
				public boolean include(IBaseComponentInstance input) 
				{
					// Matches the "dataGroup" id that getListItemRenderer looks up, so only
					// DataGroups reachable that way count.
					if ("dataGroup".equals(input.getID()) && input.isInstanceOf("spark.components.DataGroup"))
					{
						return true;
					}
					return false;
				}


				
			});
			
			// These DataGroups may be attached to any number of List skins in the project (i.e imagine two different list skins
			// using the same DataGroup-based item renderer)
			for (IComponentInstance dg : dataGroups)
			{
				// Find components whose skinClass is the skin containing this DataGroup.
				List<IBaseComponentInstance> lists = MXMLModelQueries.findInstancesUsingFactory("spark.components.List", dg.getModel(), "skinClass", modelCache);
				
				// Duplicates are not removed; a List reached through two matching DataGroups
				// appears twice.
				for (IBaseComponentInstance list : lists)
				{
					// Keep only spark.components.List instances
					if (list.isInstanceOf("spark.components.List"))
					{
						result.add(list);
					}
				}
			}		
		}
			
		return result;
	}
}
