/*
 * Registers model-sharing adapters under generated ids of the form type:counter and pairs each
 * with a GenericModelProxyInterface. newSharedModel adds both entries, and releaseSharedModel
 * removes them by model identity and then notifies the proxy. The lookup methods scan the adapters
 * in registration order to map models and nodes back to ids.
 */
package com.adobe.thermo.core.sharedmodel;

import com.adobe.thermo.interfaces.GenericModelProxyInterface;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The models shared with the movies, each under an id ("type:n"). The movies name a node of one as
 * {modelId, nodeId}.
 */
public class SharedModelManager
{
	private static final SharedModelManager ourInstance = new SharedModelManager();

	private final Map<String, AbstractModelSharingAdapter<?>> myAdapters = new LinkedHashMap<String, AbstractModelSharingAdapter<?>>();
	private final Map<String, GenericModelProxyInterface> myProxies = new LinkedHashMap<String, GenericModelProxyInterface>();
	private int myLastId;

	public static SharedModelManager getInstance()
	{
		return ourInstance;
	}

	/** Shares the adapter's model; the proxy returned sends its changes to the movies. */
	public GenericModelProxyInterface newSharedModel(String inType, AbstractModelSharingAdapter<?> inAdapter)
	{
		// The counter is shared by every type, so a third call with type t yields t:3. The two
		// lock sections leave the proxy's construction outside the lock, and in between, lookups
		// already see the adapter while myProxies has no entry for it.
		String id;
		synchronized (this)
		{
			id = inType + ":" + (++myLastId);
			myAdapters.put(id, inAdapter);
		}
		GenericModelProxyInterface proxy = new GenericModelProxyInterface(id, inType);
		synchronized (this)
		{
			myProxies.put(id, proxy);
		}
		return proxy;
	}

	public void releaseSharedModel(Object inModel)
	{
		GenericModelProxyInterface proxy;
		synchronized (this)
		{
			// A model that is not shared gives a null id; the removals then find nothing and no
			// proxy is told.
			String id = findModelId(inModel);
			myAdapters.remove(id);
			proxy = myProxies.remove(id);
		}
		if (proxy != null)
			proxy.released();
	}

	/** The id the model is shared under, or null. */
	public synchronized String findModelId(Object inModel)
	{
		for (Map.Entry<String, AbstractModelSharingAdapter<?>> e : myAdapters.entrySet())
			if (e.getValue().getModel() == inModel)
				return e.getKey();
		return null;
	}

	public synchronized Object getModel(String inId)
	{
		AbstractModelSharingAdapter<?> adapter = myAdapters.get(inId);
		return adapter == null ? null : adapter.getModel();
	}

	public synchronized AbstractModelSharingAdapter<?> getAdapter(String inId)
	{
		return myAdapters.get(inId);
	}

	/** The model id and node id of a node of a shared model, or null. */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public synchronized String[] findNode(Object inNode)
	{
		// The first adapter in registration order that already has an id for the node wins. getId
		// never creates ids, so a node that has not been given an id yet is not found.
		for (Map.Entry<String, AbstractModelSharingAdapter<?>> e : myAdapters.entrySet())
		{
			String nodeId = ((AbstractModelSharingAdapter)e.getValue()).getId(inNode);
			if (nodeId != null)
				return new String[] { e.getKey(), nodeId };
		}
		return null;
	}
}
