// Stand-in for the host IDE's design surface item map: the ids under which a surface knows its items.
package com.adobe.flexide.designitems.surface;

import com.adobe.flexbuilder.mxmlmodel.IMXMLItem;
import com.adobe.flexide.designitems.modeltree.IItemFilter;

import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;

public class ItemMap
{
	private static int ourNextID = 0;

	private final Map<String, IMXMLItem> myItems = new HashMap<String, IMXMLItem>();
	private final Map<IMXMLItem, String> myIDs = new IdentityHashMap<IMXMLItem, String>();

	public IMXMLItem getItem(String id)
	{
		return id == null ? null : myItems.get(id);
	}

	/** The item's id, given when the item is first added. */
	public String getID(IMXMLItem item)
	{
		return myIDs.get(item);
	}

	public java.util.Collection<IMXMLItem> items()
	{
		return new java.util.ArrayList<IMXMLItem>(myItems.values());
	}

	public int size()
	{
		return myItems.size();
	}

	public String add(IMXMLItem item)
	{
		String id = myIDs.get(item);
		if (id == null)
		{
			id = "item" + (ourNextID++);
			myIDs.put(item, id);
			myItems.put(id, item);
		}
		return id;
	}

	/** Adds the visual components of the tree (the root too) that the filter does not ignore (with their subtrees). */
	void addTree(IMXMLItem item, IItemFilter filter)
	{
		if (item == null || filter != null && filter.isItemIgnorable(item, item.getParent()))
			return;
		if (item instanceof com.adobe.flexbuilder.mxmlmodel.IComponentInstance
			&& (((com.adobe.flexbuilder.mxmlmodel.IComponentInstance)item).isVisual() || item.getParent() == null))
			add(item);
		for (IMXMLItem child : item.getChildren())
			addTree(child, filter);
	}

	/** Drops the items no longer in the tree and adds the new ones. */
	void sync(IMXMLItem root, IItemFilter filter)
	{
		if (root == null)
			return;
		myItems.values().removeIf(i -> !root.getModel().contains(i));
		myIDs.keySet().retainAll(new java.util.HashSet<IMXMLItem>(myItems.values()));
		addTree(root, filter);
	}

	void clear()
	{
		myItems.clear();
		myIDs.clear();
	}
}
