// Stand-in for the host IDE's model walker: the items a design layer holds, through nested layers.
package com.adobe.flexide.designitems.modeltree;

import com.adobe.flexbuilder.mxmlmodel.IComponentInstance;
import com.adobe.flexbuilder.mxmlmodel.IDesignLayer;
import com.adobe.flexbuilder.mxmlmodel.IMXMLItem;

import java.util.List;

public class ModelWalker
{
	/** Adds the component items of the layer (and of its sub-layers, not the sub-layers themselves) to items. */
	public static void gatherLayeredSubItems(IMXMLItem layer, List<IMXMLItem> items)
	{
		for (IMXMLItem c : layer.getNonAttributeChildren())
		{
			if (c instanceof IDesignLayer || c.isInstanceOf("mx.core.DesignLayer"))
				gatherLayeredSubItems(c, items);
			else if (c instanceof IComponentInstance)
				items.add(c);
		}
	}
}
