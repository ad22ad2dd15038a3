// Stand-in for the host IDE's design type filter: changes how the board shows items.
package com.adobe.flexide.designitems.types;

import com.adobe.flexbuilder.mxmlmodel.IMXMLItem;

public interface IDesignTypeFilter
{
	DesignTypeInfo filterTypeInfo(IMXMLItem inItem, DesignTypeInfo ioInfo, boolean inItemIsOffscreen);

	/** The design data name to drop from the selected item, or null. */
	String checkSelectionFilters(IMXMLItem inItem);

	void itemRefreshing(IMXMLItem inItem);
}
