// Stand-in for the host IDE's design model: the items one batch of edits added, deleted or modified.
package com.adobe.flexbuilder.designmodel;

import java.util.ArrayList;
import java.util.List;

public class DesignModelEvent
{
	public enum Type { ADD, DELETE, MODIFY }
	public static class ItemEvent
	{
		public final IDesignItem item;
		public final Type type;
		/** 0 for an edit, 1 for a change made by undo or redo. */
		public final int subtype;
		public ItemEvent(IDesignItem item, Type type, int subtype) { this.item = item; this.type = type; this.subtype = subtype; }
		public IDesignItem getItem() { return item; }
		public Type getType() { return type; }
	}
	private final IDesignModel model;
	private final List<ItemEvent> items = new ArrayList<ItemEvent>();
	public DesignModelEvent(IDesignModel model) { this.model = model; }
	public IDesignModel getModel() { return model; }
	public ItemEvent[] getItems() { return items.toArray(new ItemEvent[0]); }
	public void add(IDesignItem item, Type type, int subtype) { items.add(new ItemEvent(item, type, subtype)); }
	public boolean hasItems() { return !items.isEmpty(); }
}
