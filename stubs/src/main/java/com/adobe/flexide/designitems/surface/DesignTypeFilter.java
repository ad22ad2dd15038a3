// Stand-in for the host IDE's base design type filter: keeps the items given a permanent overlay.
package com.adobe.flexide.designitems.surface;

import com.adobe.flexbuilder.mxmlmodel.IMXMLItem;
import com.adobe.flexide.designitems.types.DesignTypeInfo;
import com.adobe.flexide.designitems.types.IDesignTypeFilter;

import java.util.Map;
import java.util.WeakHashMap;

public class DesignTypeFilter implements IDesignTypeFilter
{
	private final Map<IMXMLItem, DesignTypeInfo> myPermanentFilters = new WeakHashMap<IMXMLItem, DesignTypeInfo>();

	public DesignTypeInfo filterTypeInfo(IMXMLItem inItem, DesignTypeInfo ioInfo, boolean inItemIsOffscreen)
	{
		return ioInfo;
	}

	public String checkSelectionFilters(IMXMLItem inItem)
	{
		return null;
	}

	/** A refreshed item is filtered again, so its permanent overlay is forgotten. */
	public void itemRefreshing(IMXMLItem inItem)
	{
		myPermanentFilters.remove(inItem);
	}

	protected void addPermanentFilter(IMXMLItem inItem, DesignTypeInfo inInfo)
	{
		myPermanentFilters.put(inItem, inInfo);
	}

	/** What replaces a component whose class is not loaded: the class itself with no design data. */
	public DesignTypeInfo getInfoForNotLoadedComponent()
	{
		return new DesignTypeInfo();
	}

	/** What replaces an item whose layout failed. */
	protected DesignTypeInfo getInfoForLayoutFailureReplacement()
	{
		return getInfoForNotLoadedComponent();
	}
}
