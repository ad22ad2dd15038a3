package com.adobe.thermo.datacollections;

import com.adobe.flexbuilder.designmodel.IDesignItem;
import com.adobe.flexbuilder.designmodel.IDesignModel;
import com.adobe.flexbuilder.mxmlmodel.DataBindingUtils;
import com.adobe.flexbuilder.mxmlmodel.IComponentInstance;
import com.adobe.flexbuilder.mxmlmodel.IInstance;
import com.adobe.flexbuilder.mxmlmodel.IMXMLProperty;
import com.adobe.flexbuilder.mxmlmodel.ModelUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * DataCollections-specific functions to manage bindings for item renderers.
 *
 */
class ItemRendererBindingsManager
{
	/**
	 * Generate a bindable property that is bound by the specified column.
	 * 
	 * @return A bindable property that is bound by the specified column. If the column name is empty, we bind the object itself.
	 */
	static String generateColumnBinding(String columnName)
	{
		// "price" gives "{data.price}" and "" gives "{data}"; a null name throws
		// NullPointerException.
		StringBuilder result = new StringBuilder();
		result.append("{");
		result.append("data");
		if (columnName.length() > 0)
		{
			result.append(".");
			result.append(columnName);
		}
		result.append("}");
		return result.toString();
	}
	
	static List<IMXMLProperty> findDataBindings(IDesignItem searchRoot)
	{
		// Gathers every property in the subtree, the root included, whose string value is a simple
		// list binding. A root that is not an IInstance gives an empty list.
		final List<IMXMLProperty> result = new ArrayList<IMXMLProperty>();

		if (searchRoot instanceof IInstance)
		{
			ModelUtils.visitInstances((IInstance) searchRoot, new IDesignModel.IDesignModelVisitor()
			{			
				@Override
				public void preVisit(IDesignItem item)
				{
					if (item instanceof IComponentInstance)
					{
						for (IMXMLProperty prop : ((IComponentInstance) item).getProperties())
						{
							Object value = prop.getValue();
							if (value instanceof String && DataBindingUtils.isSimpleListBinding((String) value))
							{
								result.add(prop);
							}
						}
					}
				}
				
				@Override
				public void postVisit(IDesignItem item)
				{
					
				}
				
			});		
		}	

		return result;
	}
	
}
