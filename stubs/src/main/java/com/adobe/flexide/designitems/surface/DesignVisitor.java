// Stand-in for the host IDE's design visitor: the provider of dummy data shown in place of bindings.
package com.adobe.flexide.designitems.surface;

import com.adobe.flexbuilder.mxmlmodel.IMXMLItem;
import com.adobe.flexbuilder.util.Pair;

public class DesignVisitor
{
	/** Gives an attribute and value to show on an item, or null. */
	public interface IDynamicDataProvider
	{
		Pair<String, String> getDynamicData(IMXMLItem item);
	}

	public static IDynamicDataProvider dynamicDataProvider;
}
