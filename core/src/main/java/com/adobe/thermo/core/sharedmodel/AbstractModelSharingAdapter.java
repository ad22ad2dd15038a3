// SHIM (owned by helper "remote"): the members the models package uses.
package com.adobe.thermo.core.sharedmodel;

import java.util.HashMap;
import java.util.Map;

public abstract class AbstractModelSharingAdapter<T>
{
	private final Object myModel;
	private final Map<T, String> myIds = new HashMap<T, String>();
	private final Map<String, T> myNodes = new HashMap<String, T>();
	protected AbstractModelSharingAdapter(Object inModel) { myModel = inModel; }
	public Object getModel() { return myModel; }
	public synchronized String getOrCreateId(T inNode) { String id = myIds.get(inNode); if (id == null) { id = "n" + (myIds.size() + 1); myIds.put(inNode, id); myNodes.put(id, inNode); } return id; }
	public synchronized String getId(T inNode) { return myIds.get(inNode); }
	public synchronized T getNode(String inId) { return myNodes.get(inId); }
	public synchronized void forget(T inNode) { String id = myIds.remove(inNode); if (id != null) myNodes.remove(id); }
	protected synchronized void dispose() { myIds.clear(); myNodes.clear(); }
}
