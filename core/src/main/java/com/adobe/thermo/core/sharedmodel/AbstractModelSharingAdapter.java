/*
 * Assigns string ids to a model's nodes in two maps kept as inverses of each other, node to id and
 * id to node. Ids come from a per-adapter counter that only grows, so an id is not handed out
 * twice even after forget, refresh or dispose. Every access to the maps is synchronized on the
 * adapter.
 */
package com.adobe.thermo.core.sharedmodel;

import java.util.HashMap;
import java.util.Map;

/**
 * Publishes a model to the movies (through SharedModelManager.newSharedModel) and keeps the ids its
 * nodes have there: an id stays with its node until forgotten.
 */
public abstract class AbstractModelSharingAdapter<T>
{
	private final Object myModel;
	private final Map<T, String> myIds = new HashMap<T, String>();
	/** The nodes that have ids, with their ids. */
	protected final Map<T, String> itemToId = myIds;
	private final Map<String, T> myNodes = new HashMap<String, T>();
	private int myLastId;

	protected AbstractModelSharingAdapter(Object inModel)
	{
		myModel = inModel;
	}

	public Object getModel()
	{
		return myModel;
	}

	public synchronized String getOrCreateId(T inNode)
	{
		String id = myIds.get(inNode);
		if (id == null)
		{
			// Example: the first node asked for gets n1 and the next n2; after refresh a node gets
			// n3, not n1 again.
			id = "n" + (++myLastId);
			myIds.put(inNode, id);
			myNodes.put(id, inNode);
		}
		return id;
	}

	/** The node's id, or null if it has none. */
	public synchronized String getId(T inNode)
	{
		return myIds.get(inNode);
	}

	public synchronized T getNode(String inId)
	{
		return myNodes.get(inId);
	}

	public synchronized void forget(T inNode)
	{
		String id = myIds.remove(inNode);
		if (id != null)
			myNodes.remove(id);
	}

	/** Starts the ids afresh: each node gets a new id when it is next shared. */
	protected synchronized void refresh()
	{
		myIds.clear();
		myNodes.clear();
	}

	protected synchronized void dispose()
	{
		myIds.clear();
		myNodes.clear();
	}
}
