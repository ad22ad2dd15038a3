// Stand-in for the host IDE's design model: a set of items, sortable in document order.
package com.adobe.flexbuilder.designmodel;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class DesignModelSelection implements Iterable<IDesignItem>
{
	private final List<IDesignItem> items = new ArrayList<IDesignItem>();
	public DesignModelSelection() {}
	public DesignModelSelection(IDesignItem item) { items.add(item); }
	public DesignModelSelection(Collection<? extends IDesignItem> items) { this.items.addAll(items); }

	public DesignModelSelection add(IDesignItem item) { items.add(item); return this; }
	public java.util.Iterator<IDesignItem> iterator() { return items.iterator(); }
	public int size() { return items.size(); }
	public boolean isEmpty() { return items.isEmpty(); }
	public List<IDesignItem> getItems() { return items; }
	public List<com.adobe.flexbuilder.mxmlmodel.IInstance> getInstances()
	{
		List<com.adobe.flexbuilder.mxmlmodel.IInstance> r = new ArrayList<com.adobe.flexbuilder.mxmlmodel.IInstance>();
		for (IDesignItem i : items)
			if (i instanceof com.adobe.flexbuilder.mxmlmodel.IInstance)
				r.add((com.adobe.flexbuilder.mxmlmodel.IInstance)i);
		return r;
	}

	public IDesignItem getFirstElement() { return items.isEmpty() ? null : items.get(0); }

	public List<com.adobe.flexbuilder.mxmlmodel.IMXMLItem> getMXMLItems()
	{
		List<com.adobe.flexbuilder.mxmlmodel.IMXMLItem> r = new ArrayList<com.adobe.flexbuilder.mxmlmodel.IMXMLItem>();
		for (IDesignItem i : items)
			if (i instanceof com.adobe.flexbuilder.mxmlmodel.IMXMLItem)
				r.add((com.adobe.flexbuilder.mxmlmodel.IMXMLItem)i);
		return r;
	}

	/** The parent the items share, or null. */
	public IDesignItem getParent()
	{
		IDesignItem p = items.isEmpty() ? null : items.get(0).getParentItem();
		for (IDesignItem i : items)
			if (i.getParentItem() != p)
				return null;
		return p;
	}

	@SuppressWarnings("unchecked")
	public <T> List<T> toList() { return new ArrayList<T>((List<T>)items); }

	/** Sorts the items in document order (by offset, then by depth). */
	public DesignModelSelection sort()
	{
		items.sort((a, b) -> a.getOffset() != b.getOffset() ? Integer.compare(a.getOffset(), b.getOffset()) : Integer.compare(a.getDepth(), b.getDepth()));
		return this;
	}
}
