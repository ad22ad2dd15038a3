// Stand-in for the host IDE's MXML model: the items of a model by the value of one property; tells listeners of values added and about to be removed.
package com.adobe.flexbuilder.mxmlmodel;

import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

public abstract class AbstractMXMLPropertyIndex
{
	public static class PropertyEventInfo implements IIdListener.IIdEventInfo
	{
		private final IMXMLItem item;
		private final String property, value;
		private final Type type;
		public PropertyEventInfo(IMXMLItem item, String property, String value, Type type) { this.item = item; this.property = property; this.value = value; this.type = type; }
		public IMXMLItem getItem() { return item; }
		public String getProperty() { return property; }
		public String getValue() { return value; }
		public Type getType() { return type; }
		public String getId() { return value; }
	}

	private final String property;
	private final Map<String, Set<IMXMLItem>> byValue = new HashMap<String, Set<IMXMLItem>>();
	private final Map<IMXMLItem, String> values = new IdentityHashMap<IMXMLItem, String>();
	private final List<Object> listeners = new CopyOnWriteArrayList<Object>();

	protected AbstractMXMLPropertyIndex(IMXMLModel model, String property) { this.property = property; }

	public void addListener(Object l) { listeners.add(l); }
	public void removeListener(Object l) { listeners.remove(l); }

	/** The items whose property has the value (empty when none). */
	public Set<IMXMLItem> get(String value) { Set<IMXMLItem> s = byValue.get(value); return s == null ? new LinkedHashSet<IMXMLItem>() : new LinkedHashSet<IMXMLItem>(s); }

	protected abstract void notifyValueAdded(Object listener, PropertyEventInfo info);
	protected abstract void notifyValueAboutToBeRemoved(Object listener, PropertyEventInfo info);

	/** An attribute's change is its owner's. */
	private static Item owner(IMXMLItem item) { Item i = ((Item)item).b; return i.isAttribute() ? i.parent : i; }

	/** Indexes the item and the items below it. */
	protected void handleAdded(IMXMLItem item)
	{
		Item o = owner(item);
		if (o != null)
			for (Item i : o.model.subtree(o))
				update(i);
	}

	protected void handleModified(IMXMLItem item) { Item o = owner(item); if (o != null) update(o); }

	/** Drops the item and the items below it (an attribute: its owner's value) from the index. */
	protected void handleAboutToDeleted(IMXMLItem item)
	{
		Item i = ((Item)item).b;
		if (i.isAttribute())
		{
			if (i.qname.equals(property))
				remove(i.parent);
			return;
		}
		for (Item d : i.model.subtree(i))
			remove(d);
	}

	private void update(Item i)
	{
		String v = i.attrs.get(property);
		if (v != null && v.equals(values.get(i)))
			return;
		remove(i);
		if (v == null)
			return;
		values.put(i, v);
		byValue.computeIfAbsent(v, k -> new LinkedHashSet<IMXMLItem>()).add(i);
		PropertyEventInfo e = new PropertyEventInfo(i, property, v, IMXMLPropertyEventInfo.Type.ADD);
		for (Object l : listeners)
			notifyValueAdded(l, e);
	}

	private void remove(Item i)
	{
		String v = values.get(i);
		if (v == null)
			return;
		PropertyEventInfo e = new PropertyEventInfo(i, property, v, IMXMLPropertyEventInfo.Type.DELETE);
		for (Object l : listeners)
			notifyValueAboutToBeRemoved(l, e);
		values.remove(i);
		byValue.get(v).remove(i);
	}
}
