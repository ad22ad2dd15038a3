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
		public ItemEvent(IDesignItem item, Type type) { this.item = item; this.type = type; }
		public IDesignItem getItem() { return item; }
		public Type getType() { return type; }
	}
	private final IDesignModel model;
	private final List<ItemEvent> items = new ArrayList<ItemEvent>();
	public DesignModelEvent(IDesignModel model) { this.model = model; }
	public IDesignModel getModel() { return model; }
	public List<ItemEvent> getItems() { return items; }
	public void add(IDesignItem item, Type type) { items.add(new ItemEvent(item, type)); }
}
